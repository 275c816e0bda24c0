/*
 * Holds chat login credentials parsed by Gson, where username is also read from an
 * easemob_username key.
 */
package net.caldara.schoolhelper.model

import com.google.gson.annotations.SerializedName

data class EasemobUser(
        @SerializedName("username", alternate = arrayOf("easemob_username")) val username: String,
        val password: String,
        val retry: Boolean
)
