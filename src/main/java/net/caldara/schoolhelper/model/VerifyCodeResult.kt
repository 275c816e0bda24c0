package net.caldara.schoolhelper.model

/**
 * 获取验证码返回结果
 */

data class VerifyCodeResult(
        val errno:Int,
        val ts:Long,
        var id:String
)
