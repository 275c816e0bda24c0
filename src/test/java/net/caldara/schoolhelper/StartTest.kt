/*
 * Checks app start-up: App.applicationContext is the running app, Easemob calls push to an offline
 * callee, callReceiver listens for incoming-call broadcasts, and the launch Intent opens
 * LoginActivity with the stored username and password filled in.
 */
package net.caldara.schoolhelper

import com.hyphenate.chat.EMClient
import kotlinx.android.synthetic.main.activity_login.*
import net.caldara.schoolhelper.activity.LoginActivity
import net.caldara.schoolhelper.hx.callReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun appInitialisesEasemobAndOpensThePrefilledLoginForm() {
        assertSame(app, App.applicationContext)
        val callManager = EMClient.getInstance().callManager()
        assertTrue(callManager.callOptions.isSendPushIfOffline)
        assertTrue(shadowOf(app).registeredReceivers.any {
            it.broadcastReceiver === callReceiver && it.intentFilter.hasAction(callManager.incomingCallBroadcastAction)
        })

        // These are written before the activity is built, since the form is filled from them
        // during setup.
        Preference.username = "13800000001"
        Preference.password = "secret"
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        assertEquals("13800000001", login.et_username.text.toString())
        assertEquals("secret", login.et_password.text.toString())
    }
}
