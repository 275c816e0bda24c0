/*
 * Turns timestamps into display labels of today, yesterday or a two-digit day of month, and
 * formats milliseconds by a pattern.
 */
package net.caldara.schoolhelper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * ts is in seconds. For example, a date on the 7th of the current month, two days back, returns
 * "07".
 */
fun getDay(ts:Long): String {
    val millis = ts * 1000
    val date = Date(millis)
    val days = getDays(millis, System.currentTimeMillis())
    if (0L == days) {
        return "今天"
    } else if (1L == days) {
        return "昨天"
    }else {
        val day = date.date.toString()
        return if (1 == day.length) {
            "0" + day
        } else {
            day
        }
    }
}

/**
 * Subtracts only the day-of-month when year and month match. For example, the 3rd to the 5th gives
 * 2.
 */
fun getDays(beginTs:Long,endTs:Long): Long {
    val begin = Date(beginTs)
    val end = Date(endTs)
    return if (begin.year == end.year && begin.month == end.month) {
        (end.date - begin.date).toLong()
    }else
    // 不同年月时返回100，表示既非今天也非昨天
        100L
}

fun isTodayYesterday(day : String):Boolean{
    return  "今天"==day || "昨天" == day
}

fun millis2String(millis: Long, pattern: String): String {
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))
}
