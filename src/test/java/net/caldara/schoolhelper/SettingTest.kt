/*
 * Drives SettingActivity under Robolectric with the AppTest helpers. One test checks the version
 * label, the update toast and the extras of the Intent that opens the about page. One confirms the
 * exit dialog, then checks the stored uid and password, the Easemob login and the server session
 * are all cleared and both open screens finish. One calls logout with the campus server offline
 * and checks the login screen still follows.
 */
package net.caldara.schoolhelper

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.hyphenate.chat.EMClient
import io.reactivex.plugins.RxJavaPlugins
import net.caldara.schoolhelper.activity.LoginActivity
import net.caldara.schoolhelper.activity.RecentCallActivity
import net.caldara.schoolhelper.activity.SettingActivity
import net.caldara.schoolhelper.activity.WebViewActivity
import net.caldara.schoolhelper.net.APIService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class SettingTest : AppTest() {
    @Test
    fun settingsShowTheVersionUpdateAndAbout() {
        val setting = start(SettingActivity::class.java)
        assertEquals("V 0.6", setting.findViewById<TextView>(R.id.tv_version).text.toString())
        setting.findViewById<View>(R.id.layout_update).performClick()
        assertEquals("Update", toast())

        setting.findViewById<View>(R.id.layout_about).performClick()
        val about = nextStarted(setting, WebViewActivity::class.java)
        assertEquals(END_POINT + API_SERVICE_ABOUT, about.getStringExtra(WebViewActivity.WEBVIEW_URL))
        assertEquals(setting.getString(R.string.setting_about), about.getStringExtra(WebViewActivity.WEBVIEW_TITLE))
    }

    @Test
    fun confirmedExitLogsOutEverywhereAndClosesRecentCalls() {
        logIn()
        val recent = start(RecentCallActivity::class.java)
        val setting = start(SettingActivity::class.java)
        // The click only opens a confirm dialog; logout runs when its positive button, taken from
        // Robolectric's latest AlertDialog, is clicked.
        setting.findViewById<View>(R.id.btn_exit).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        nextStarted(setting, LoginActivity::class.java)
        assertEquals(0L, Preference.current_uid)
        assertEquals("", Preference.password)
        assertFalse(EMClient.getInstance().isLoggedInBefore)
        // A contacts call after logout must not give NET_RESULT_OK, so the server session has
        // ended too, not just the local state.
        assertNotEquals(NET_RESULT_OK, APIService.getContacts().blockingFirst().body()!!.errno)
        assertTrue(setting.isFinishing)
        assertTrue(recent.isFinishing)
    }

    @Test
    fun exitWhileOfflineStillLogsOut() {
        val undelivered = mutableListOf<Throwable>()
        // Errors RxJava can't deliver to a subscriber reach this handler; the list must stay
        // empty, so the failed offline request must be handled.
        RxJavaPlugins.setErrorHandler { undelivered.add(it) }
        campus.offline = true
        val setting = start(SettingActivity::class.java)
        setting.logout()
        nextStarted(setting, LoginActivity::class.java)
        assertEquals(listOf<Throwable>(), undelivered)
    }
}
