/*
 * Initializes the Hyphenate chat client and turns its account and incoming-call events into
 * activity launches. initHx builds options with initChatOptions, initializes the client, enables
 * offline push for calls, attaches a connection listener and registers callReceiver for the SDK's
 * incoming-call broadcast. Disconnects caused by a removed, conflicting or restricted account are
 * mapped to a DATA_ACCOUNT_* value and passed to onUserException. callReceiver only sees calls
 * after initHx has registered it.
 */
package net.caldara.schoolhelper.hx

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.hyphenate.EMConnectionListener
import com.hyphenate.EMError
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMOptions

import net.caldara.schoolhelper.App
import net.caldara.schoolhelper.activity.HXVideoCallActivity
import net.caldara.schoolhelper.activity.RecentCallActivity

/**
 * RecentCallActivity receives one of these values under EXTRA_EXCEPTION to learn which account
 * problem ended the connection.
 */
val DATA_ACCOUNT_FORBIDDEN = "user_forbidden"
val DATA_ACCOUNT_CONFLICT = "conflict"
val DATA_ACCOUNT_REMOVED = "account_removed"

/**
 * These are the extra keys set by onUserException, where EXTRA_IS_EXCEPTION is always true.
 */
val EXTRA_IS_EXCEPTION = "is_exception"
val EXTRA_EXCEPTION = "exception"

fun initHx() {
    val options = initChatOptions()
    EMClient.getInstance().init(App.applicationContext, options)

    // The call options are read after init, so they belong to the initialized client; this setting
    // makes the SDK send a push when the callee is offline.
    val callOptions = EMClient.getInstance().callManager().callOptions
    callOptions.isSendPushIfOffline = true

    EMClient.getInstance().addConnectionListener(object : EMConnectionListener {
        override fun onConnected() {

        }

        override fun onDisconnected(errorCode: Int) {
            // Only these three codes open RecentCallActivity, and every other disconnect code is
            // ignored here.
            when (errorCode) {
                EMError.USER_REMOVED ->
                    // 显示帐号已经被移除
                    onUserException(DATA_ACCOUNT_REMOVED)

                EMError.USER_LOGIN_ANOTHER_DEVICE ->
                    // 显示帐号在其他设备登陆
                    onUserException(DATA_ACCOUNT_CONFLICT)

                EMError.SERVER_SERVICE_RESTRICTED ->
                    onUserException(DATA_ACCOUNT_FORBIDDEN)

                else -> {
                }
            }
        }
    })

    App.applicationContext.registerReceiver(callReceiver, IntentFilter(EMClient.getInstance().callManager().incomingCallBroadcastAction))
}

private fun initChatOptions(): EMOptions {
    val options = EMOptions()
    // 设置为不自动接受加好友邀请
    options.acceptInvitationAlways = false
    // 设置开启已读回执
    options.requireAck = true
    // 设置关闭送达回执
    options.requireDeliveryAck = false

    return options
}

/**
 * The launch uses the application context, which has no activity task, so FLAG_ACTIVITY_NEW_TASK
 * is required.
 */
private fun onUserException(exception: String) {
    val intent = Intent(App.applicationContext, RecentCallActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.putExtra(EXTRA_IS_EXCEPTION, true)
    intent.putExtra(EXTRA_EXCEPTION, exception)
    App.applicationContext.startActivity(intent)
}

val callReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // The broadcast is dropped when no user has logged in before, so no call screen opens
        // without an account.
        if (!EMClient.getInstance().isLoggedInBefore) {
            //warning: logout before
            return
        }
        //拿到call的username
        val from = intent?.getStringExtra("from")
        // Only type "video" opens HXVideoCallActivity, passing the caller as username and
        // isComingCall as true; any other type, or a null intent, does nothing.
        when (intent?.getStringExtra("type")) {
            "video" -> //拿到call类型  开始videocall
                context?.startActivity(Intent(context, HXVideoCallActivity::class.java)
                        .putExtra("username", from)
                        .putExtra("isComingCall", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
