/*
 * Runs a Retrofit call synchronously and passes its response body to f.
 */
package com.dornemex.anke.retrofit

import retrofit2.Call

/**
 * 对Call类型封装统一处理返回值
 */
@Suppress("UNCHECKED_CAST")
inline fun <T, R> Call<T>.unwrapCall(f: (T) -> R): R {
    return f(this.execute().body() as T)
}
