/*
 * Holds app-wide constants: a success result code, the server base address, and the about page
 * path.
 */
package net.caldara.schoolhelper

val NET_RESULT_OK = 0
// 服务器地址可由系统属性 schoolhelper.end_point 指定
val END_POINT: String = System.getProperty("schoolhelper.end_point", "https://www.campus-app.example/")
val API_SERVICE_ABOUT = "res/mobilemall/ischool_about.html"
