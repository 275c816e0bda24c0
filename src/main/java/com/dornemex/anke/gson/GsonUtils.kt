package com.dornemex.anke.gson

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Describe: Gson解析JSON字符串封装
 */

/**
 * 字符串转对象
 * @param json JSON字符串
 * @T 解析类型
 * return 解析后的对象
 */
inline fun <reified T> Gson.fromJson(json: String): T {
    return fromJson(json, object : TypeToken<T>() {}.type)
}
