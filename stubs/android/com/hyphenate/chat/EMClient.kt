/*
 * Stand-in for the Easemob SDK's client and call manager (com.hyphenate.chat), which no registry
 * here serves: a plain in-memory stand-in of the cloud service with the members that the app
 * calls. Accounts are made at their first login and kept for the process; init starts a fresh
 * client. What the far side of the cloud does (drop the connection, ring this client, answer
 * its call) comes through disconnect, receiveCall and remoteAnswer.
 */
package com.hyphenate.chat

import android.content.Context
import android.content.Intent
import com.hyphenate.EMCallBack
import com.hyphenate.EMConnectionListener
import com.hyphenate.EMError

class EMOptions {
    var acceptInvitationAlways = true
    var requireAck = false
    var requireDeliveryAck = false
}

class EMClient private constructor() {
    companion object {
        private val instance = EMClient()
        private val accounts = mutableMapOf<String, String>()

        @JvmStatic
        fun getInstance() = instance
    }

    private var callManager = EMCallManager(null)
    private val connectionListeners = mutableListOf<EMConnectionListener>()
    private var currentUser: String? = null

    val isLoggedInBefore: Boolean
        get() = currentUser != null

    fun init(context: Context, options: EMOptions) {
        callManager = EMCallManager(context.applicationContext)
        connectionListeners.clear()
        currentUser = null
    }

    fun login(username: String, password: String, callback: EMCallBack) {
        if (username.isBlank() || password.isBlank() || accounts.getOrPut(username) { password } != password) {
            callback.onError(EMError.USER_AUTHENTICATION_FAILED, "invalid username or password")
            return
        }
        currentUser = username
        connectionListeners.forEach { it.onConnected() }
        callback.onSuccess()
    }

    fun logout(unbindToken: Boolean, callback: EMCallBack?) {
        callManager.endCall()
        currentUser = null
        callback?.onSuccess()
    }

    fun addConnectionListener(listener: EMConnectionListener) {
        connectionListeners.add(listener)
    }

    fun callManager() = callManager

    /** The cloud drops this client's connection with the given error code. */
    fun disconnect(errorCode: Int) {
        connectionListeners.toList().forEach { it.onDisconnected(errorCode) }
    }
}

class EMCallOptions {
    var isSendPushIfOffline = false
}

interface EMCallStateChangeListener {
    enum class CallState { CONNECTING, RINGING, ACCEPTED, DISCONNECTED }

    fun onCallStateChanged(callState: CallState)
}

class EMCallManager(private val context: Context?) {
    val callOptions = EMCallOptions()
    val incomingCallBroadcastAction = "com.hyphenate.chat.action.INCOMING_CALL"

    private val listeners = mutableListOf<EMCallStateChangeListener>()
    private var state = EMCallStateChangeListener.CallState.DISCONNECTED
    private var isIncoming = false

    fun addCallStateChangeListener(listener: EMCallStateChangeListener) {
        listeners.add(listener)
    }

    fun removeCallStateChangeListener(listener: EMCallStateChangeListener) {
        listeners.remove(listener)
    }

    fun makeVideoCall(username: String) {
        isIncoming = false
        changeState(EMCallStateChangeListener.CallState.CONNECTING)
    }

    fun answerCall() {
        check(isIncoming && state == EMCallStateChangeListener.CallState.RINGING) { "no call is ringing" }
        changeState(EMCallStateChangeListener.CallState.ACCEPTED)
    }

    fun endCall() {
        if (state != EMCallStateChangeListener.CallState.DISCONNECTED)
            changeState(EMCallStateChangeListener.CallState.DISCONNECTED)
    }

    /** A peer calls this client: the call rings and the incoming-call broadcast goes out. */
    fun receiveCall(from: String, type: String) {
        isIncoming = true
        changeState(EMCallStateChangeListener.CallState.RINGING)
        context?.sendBroadcast(Intent(incomingCallBroadcastAction).putExtra("from", from).putExtra("type", type))
    }

    /** The peer answers the call that this client made. */
    fun remoteAnswer() {
        check(!isIncoming && state == EMCallStateChangeListener.CallState.CONNECTING) { "no outgoing call" }
        changeState(EMCallStateChangeListener.CallState.ACCEPTED)
    }

    private fun changeState(newState: EMCallStateChangeListener.CallState) {
        state = newState
        listeners.toList().forEach { it.onCallStateChanged(newState) }
    }
}
