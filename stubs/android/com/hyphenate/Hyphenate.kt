/*
 * Stand-in for the Easemob SDK (com.hyphenate), which no registry here serves: the error codes,
 * callback and connection listener that the app uses. Codes are this stand-in's own numbers.
 */
package com.hyphenate

object EMError {
    const val USER_AUTHENTICATION_FAILED = 1
    const val USER_REMOVED = 2
    const val USER_LOGIN_ANOTHER_DEVICE = 3
    const val SERVER_SERVICE_RESTRICTED = 4
}

interface EMCallBack {
    fun onSuccess()
    fun onError(code: Int, error: String)
}

interface EMConnectionListener {
    fun onConnected()
    fun onDisconnected(errorCode: Int)
}
