/*
 * Runs one Easemob video call screen: it places the call or waits to answer it, as the intent
 * says, and stores a call record when the call ends. onCreate registers the state listener before
 * dialing, so no state change is missed. The listener marks acceptance and, on DISCONNECTED, calls
 * onCallEnded, which stores the record and finishes. Hang-up reaches the record only through that
 * state, not directly.
 */
package net.caldara.schoolhelper.activity

import android.os.Bundle
import android.os.SystemClock
import android.view.View

import com.hyphenate.chat.EMCallStateChangeListener
import com.hyphenate.chat.EMClient

import kotlinx.android.synthetic.main.activity_video_call.*

import net.caldara.schoolhelper.Preference
import net.caldara.schoolhelper.R
import net.caldara.schoolhelper.model.CallRecord

/**
 * 视频通话：username 为对方环信账号，isComingCall 表示来电
 */
class HXVideoCallActivity : ActivityBase() {

    private val username by lazy { intent.getStringExtra("username") ?: "" }
    private val isComingCall by lazy { intent.getBooleanExtra("isComingCall", false) }

    /**
     * Wall-clock start time used as the record's timestamp, taken when the activity object is
     * built.
     */
    private val ts = System.currentTimeMillis()
    /**
     * Monotonic elapsedRealtime of acceptance, so wall-clock changes do not skew durations; null
     * until ACCEPTED.
     */
    private var acceptedAt: Long? = null

    private val callStateListener = object : EMCallStateChangeListener {
        override fun onCallStateChanged(callState: EMCallStateChangeListener.CallState) {
            // Posted to the UI thread because the handlers touch views and finish the activity.
            runOnUiThread {
                when (callState) {
                    EMCallStateChangeListener.CallState.ACCEPTED -> {
                        acceptedAt = SystemClock.elapsedRealtime()
                        btn_answer.visibility = View.GONE
                    }
                    EMCallStateChangeListener.CallState.DISCONNECTED -> onCallEnded()
                    else -> {
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_call)

        tv_call_name.text = Preference.profile?.easemobMap?.get(username)?.name ?: username

        val callManager = EMClient.getInstance().callManager()
        callManager.addCallStateChangeListener(callStateListener)
        btn_hangup.setOnClickListener { callManager.endCall() }
        if (isComingCall) {
            btn_answer.setOnClickListener { callManager.answerCall() }
        } else {
            btn_answer.visibility = View.GONE
            callManager.makeVideoCall(username)
        }
    }

    override fun onDestroy() {
        EMClient.getInstance().callManager().removeCallStateChangeListener(callStateListener)
        super.onDestroy()
    }

    /**
     * 记录通话，时长为接通后的时间，未接通为 0:00
     */
    private fun onCallEnded() {
        val seconds = acceptedAt?.let { (SystemClock.elapsedRealtime() - it) / 1000 } ?: 0L
        // Example: accepted 65 s earlier gives 65 / 60 = 1 and 65 % 60 = 5, so "1:05". The record
        // is always marked video, and outgoing when this side placed the call.
        Preference.profile?.addCallRecord(CallRecord(username, ts, "%d:%02d".format(seconds / 60, seconds % 60), true, !isComingCall))
        finish()
    }
}
