/*
 * Drives LoginActivity against the server. A good login saves the uid and credentials, logs into
 * Easemob and keeps a session cookie; a wrong password shows the server's message and stays.
 * PersistentCookieStore keeps cookies across instances until they expire.
 */
package net.caldara.schoolhelper

import com.hyphenate.chat.EMClient
import kotlinx.android.synthetic.main.activity_login.*
import net.caldara.schoolhelper.activity.LoginActivity
import net.caldara.schoolhelper.activity.RecentCallActivity
import net.caldara.schoolhelper.net.APIService
import net.caldara.schoolhelper.net.PersistentCookieStore
import okhttp3.Cookie
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    /**
     * Each call builds a new login screen, fills in the fixed mobile number and submits.
     */
    private fun submit(password: String) = start(LoginActivity::class.java).apply {
        et_username.setText("13800000001")
        et_password.setText(password)
        btn_login.performClick()
    }

    @Test
    fun goodLoginKeepsTheUserAndItsSessionAndOpensRecentCalls() {
        val login = submit("123456")

        nextStarted(login, RecentCallActivity::class.java)
        assertTrue(login.isFinishing)
        assertEquals(1001L, Preference.current_uid)
        assertEquals("13800000001", Preference.username)
        assertEquals("123456", Preference.password)
        assertTrue(EMClient.getInstance().isLoggedInBefore)
        // The session cookie is kept and sent with the calls that need the session.
        assertTrue(APIService.cookieStore.get(HttpUrl.get(END_POINT)).any { it.name() == "SESSIONID" })
        // A request that needs the session succeeds, which shows the cookie is sent.
        assertEquals(NET_RESULT_OK, APIService.getContacts().blockingFirst().body()!!.errno)
    }

    @Test
    fun wrongPasswordShowsTheServersErrorAndStays() {
        val login = submit("wrong")

        assertEquals("用户名或密码错误", toast())
        // Nothing started and not finishing: the user stays on the form.
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
    }

    @Test
    fun cookiesOutliveARestartUntilTheyExpire() {
        val url = HttpUrl.get("http://campus.test/")
        // New store instances act as a restart, since all state lives in SharedPreferences.
        PersistentCookieStore(app).add(url, Cookie.parse(url, "live=1; Max-Age=3600")!!)
        // Max-Age=0 is already expired, so get drops it.
        PersistentCookieStore(app).add(url, Cookie.parse(url, "gone=1; Max-Age=0")!!)

        assertEquals(listOf("live"), PersistentCookieStore(app).get(url).map { it.name() })
    }
}
