/*
 * Wraps a response: errno and error give the status, and the payload sits in data or list.
 */
package net.caldara.schoolhelper.model

data class Result<out T>(
        val errno: Int,
        val error: String,
        val ts: Long,
        val data: T,
        val list: List<T>
)
