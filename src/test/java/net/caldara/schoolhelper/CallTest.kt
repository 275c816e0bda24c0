/*
 * Exercises HXVideoCallActivity through the Easemob call manager: outgoing and incoming calls,
 * their stored records and durations, and when incoming calls are ignored. Durations come from
 * advancing Robolectric's SystemClock between answer and hang-up.
 */
package net.caldara.schoolhelper

import android.content.Intent
import android.os.Looper
import android.view.View
import com.hyphenate.chat.EMClient
import kotlinx.android.synthetic.main.activity_video_call.*
import net.caldara.schoolhelper.activity.HXVideoCallActivity
import net.caldara.schoolhelper.model.CallRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

class CallTest : AppTest() {
    private val callManager get() = EMClient.getInstance().callManager()

    /**
     * Index 0 is the newest record.
     */
    private fun lastRecord(): CallRecord = Preference.profile!!.getCallRecord()[0]

    @Test
    fun outgoingCallIsMadeAndRecordedWithItsAnsweredTime() {
        logIn()
        val before = System.currentTimeMillis()
        val call = start(HXVideoCallActivity::class.java, Intent().putExtra("username", "hx_1002").putExtra("isComingCall", false))
        assertEquals(View.GONE, call.btn_answer.visibility)
        // The remote answer drives ACCEPTED, which starts the duration.
        callManager.remoteAnswer()
        // 65 s becomes "1:05".
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65))
        call.btn_hangup.performClick()

        assertTrue(call.isFinishing)
        val record = lastRecord()
        // ts is copied from the record itself and checked separately, since it is the wall time at
        // activity creation.
        assertEquals(CallRecord("hx_1002", record.ts, "1:05", true, true), record)
        assertTrue(record.ts in before..System.currentTimeMillis())
    }

    @Test
    fun incomingVideoCallOpensTheCallScreenAndIsRecordedWhenAnswered() {
        logIn()
        callManager.receiveCall("hx_1002", "video")
        // An incoming video call after login starts the call screen from the application.
        val intent = nextStarted(null, HXVideoCallActivity::class.java)
        assertEquals("hx_1002", intent.getStringExtra("username"))
        assertTrue(intent.getBooleanExtra("isComingCall", false))

        val call = Robolectric.buildActivity(HXVideoCallActivity::class.java, intent).setup().get()
        call.btn_answer.performClick()
        // 5 s after answering gives "0:05", and the record is marked incoming.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        call.btn_hangup.performClick()
        assertEquals("0:05", lastRecord().duration)
        assertEquals(false, lastRecord().isOutgoing)
    }

    @Test
    fun callNeverAnsweredIsRecordedAsZero() {
        logIn()
        val call = start(HXVideoCallActivity::class.java, Intent().putExtra("username", "hx_1002").putExtra("isComingCall", false))
        // Hanging up without any answer leaves acceptedAt null, so "0:00".
        call.btn_hangup.performClick()
        assertEquals("0:00", lastRecord().duration)
    }

    @Test
    fun incomingCallsOpenNothingBeforeLoginOrWhenNotVideo() {
        // Before login an incoming call opens nothing.
        callManager.receiveCall("hx_1002", "video")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
        // Ends the pending call before the next case.
        callManager.endCall()
        logIn()
        // After login a voice call still opens nothing; only video opens the screen.
        callManager.receiveCall("hx_1002", "voice")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
