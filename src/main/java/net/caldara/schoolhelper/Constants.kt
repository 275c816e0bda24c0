package net.caldara.schoolhelper

val NET_RESULT_OK = 0
val END_POINT = "https://www.campus-app.example/"
val API_SERVICE_ABOUT = "res/mobilemall/ischool_about.html"
