/*
 * Covers ContactActivity: the listed names and the avatar fallback, the delayed Easemob account
 * for a contact that lacked one, and the chat button starting an outgoing call to that account. It
 * also covers the toast when the list request fails.
 */
package net.caldara.schoolhelper

import android.os.Looper
import kotlinx.android.synthetic.main.activity_contact.*
import kotlinx.android.synthetic.main.view_contact_item.view.*
import net.caldara.schoolhelper.activity.ContactActivity
import net.caldara.schoolhelper.activity.HXVideoCallActivity
import net.caldara.schoolhelper.net.APIService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

class ContactTest : AppTest() {
    @Test
    fun contactsShowAndTheChatButtonCallsTheContactsEasemobAccount() {
        logIn()
        val contacts = start(ContactActivity::class.java)
        // Lets the list lay out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        val rows = (0 until contacts.recycler_view.childCount).map { contacts.recycler_view.getChildAt(it) }
        assertEquals(listOf("李同学", "王家长"), rows.map { it.tv_contact_name.text.toString() })
        // 王家长 has no picture: the row shows the fallback icon.
        assertNotNull(rows[1].iv_avatar.drawable)

        // 王家长 had no Easemob account: getEasemobInfo asked to retry, gave one 2 s later, and the row took it.
        clock.advanceTimeBy(2, TimeUnit.SECONDS)
        rows[1].btn_chat.performClick()
        val call = nextStarted(contacts, HXVideoCallActivity::class.java)
        assertTrue(campus.accounts[2].easemob.isNotEmpty())
        assertEquals(campus.accounts[2].easemob, call.getStringExtra("username"))
        // The default is true, so only an explicit false passes: the call must be outgoing.
        assertFalse(call.getBooleanExtra("isComingCall", true))
    }

    @Test
    fun serverErrorShowsTheToast() {
        // Logging out first leaves no session, so the contacts request is refused.
        APIService.logout().blockingFirst()
        start(ContactActivity::class.java)
        assertEquals(app.getString(R.string.contact_get_list_error), toast())
    }
}
