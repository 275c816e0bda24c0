/*
 * Checks the recent-call list: newest-first order, names from contacts, day and duration
 * formatting, records added while paused, and clearing. It also checks the profile's cap of fifty
 * records.
 */
package net.caldara.schoolhelper

import android.os.Looper
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_recent_call.*
import kotlinx.android.synthetic.main.view_call_record_item.view.*
import net.caldara.schoolhelper.activity.RecentCallActivity
import net.caldara.schoolhelper.model.CallRecord
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Locale

class RecentCallTest : AppTest() {
    @Test
    fun recentCallsListNewestFirstWithNamesDaysAndDurationsAndClear() {
        logIn()
        val profile = Preference.profile!!
        profile.clearCallRecord()
        val old = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse("2020-03-05 14:07")!!.time
        // All three share one old ts, so only the order they were added sets their order: shown as
        // 0:30, 3:00, 2:05.
        listOf("2:05", "3:00", "0:30").forEach { profile.addCallRecord(CallRecord("hx_1002", old, it, true, true)) }
        val controller = Robolectric.buildActivity(RecentCallActivity::class.java).setup()
        val recent = controller.get()

        // A call made while the list is away shows when it comes back.
        controller.pause()
        val now = System.currentTimeMillis()
        profile.addCallRecord(CallRecord("hx_1002", now, "0:00", true, false))
        controller.resume()
        shadowOf(Looper.getMainLooper()).idle()
        val rows = (0 until recent.recycler_view.childCount).map { recent.recycler_view.getChildAt(it) }
        fun texts(view: (android.view.View) -> TextView) = rows.map { view(it).text.toString() }
        assertEquals(List(4) { "李同学" }, texts { it.tv_username })
        // Today's record shows 今天 and a time; older ones show the full date.
        assertEquals(listOf("今天 " + millis2String(now, "HH:mm")) + List(3) { "2020-03-05 14:07" }, texts { it.tv_ts })
        // 0:00 reads 未接通; 0:30 gives 30秒, 3:00 gives 3分钟, 2:05 gives 2分钟5秒.
        assertEquals(listOf("未接通", "30秒", "3分钟", "2分钟5秒"), texts { it.tv_duration })
        // Only the first two rows' colours are checked: the unanswered call in warn, an answered
        // one in hint.
        assertEquals(listOf(R.color.warn, R.color.hint).map { app.resources.getColor(it) },
                rows.take(2).map { it.tv_duration.currentTextColor })

        recent.btn_clear.performClick()
        assertEquals(0, recent.recycler_view.adapter!!.itemCount)
        assertEquals(0, profile.getCallRecord().size)
    }

    @Test
    fun profileKeepsTheNewestFiftyRecords() {
        val profile = UserProfile(1)
        (1..51).forEach { profile.addCallRecord(CallRecord("hx_1002", it.toLong(), "0:00", true, true)) }
        val records = profile.getCallRecord()
        assertEquals(50, records.size)
        assertEquals(51L, records.first().ts)
        assertEquals(2L, records.last().ts)
    }
}
