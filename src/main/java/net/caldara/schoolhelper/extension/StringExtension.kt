/*
 * String helpers: a 32-character lowercase hex MD5, and a whole-string match of 1 plus ten digits.
 */
package net.caldara.schoolhelper.extension

import java.security.MessageDigest

/**
 * MD5摘要，小写十六进制
 */
fun String.toMD5(): String {
    return MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }
}

/**
 * 是否11位手机号
 */
fun String.isMobile(): Boolean {
    return Regex("1\\d{10}").matches(this)
}
