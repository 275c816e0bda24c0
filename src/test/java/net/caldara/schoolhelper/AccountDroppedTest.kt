/*
 * Checks how a forced Easemob disconnect is handled. Listed codes reopen the recent-call screen
 * with the exception flag, and that screen toasts the matching reason and moves to login; other
 * codes start nothing.
 */
package net.caldara.schoolhelper

import com.hyphenate.EMError
import com.hyphenate.chat.EMClient
import net.caldara.schoolhelper.activity.LoginActivity
import net.caldara.schoolhelper.activity.RecentCallActivity
import net.caldara.schoolhelper.hx.EXTRA_IS_EXCEPTION
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountDroppedTest : AppTest() {
    @Test
    fun droppedAccountTellsTheReasonAndReturnsToLogin() {
        mapOf(EMError.USER_REMOVED to R.string.account_removed,
                EMError.USER_LOGIN_ANOTHER_DEVICE to R.string.account_conflict,
                EMError.SERVER_SERVICE_RESTRICTED to R.string.account_forbidden).forEach { (code, reason) ->
            EMClient.getInstance().disconnect(code)
            // Read from the application, since no activity is running when the disconnect arrives.
            val intent = nextStarted(null, RecentCallActivity::class.java)
            assertTrue(intent.getBooleanExtra(EXTRA_IS_EXCEPTION, false))

            val screen = start(RecentCallActivity::class.java, intent)
            assertEquals(app.getString(reason), toast())
            nextStarted(screen, LoginActivity::class.java)
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun otherDisconnectCodesDoNothing() {
        EMClient.getInstance().disconnect(EMError.USER_AUTHENTICATION_FAILED)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
