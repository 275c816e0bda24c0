/*
 * Holds the login response with the user id and the chat credentials to sign in with.
 */
package net.caldara.schoolhelper.model

data class User(
        val errno: Int,
        val error: String,
        val uid: Long,
        val easemob: EasemobUser
)
