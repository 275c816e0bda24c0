/*
 * Shows call records one row each, with the caller's name, a day-and-time stamp and the call
 * duration. The adapter only indexes the list it was given, and all formatting happens in the
 * holder's bind. That method parses the "min:sec" duration string once for the text and once for
 * its color.
 */
package net.caldara.schoolhelper.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.dornemex.anke.framework.inflate

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.view_call_record_item.view.*

import net.caldara.schoolhelper.App
import net.caldara.schoolhelper.Preference
import net.caldara.schoolhelper.R
import net.caldara.schoolhelper.getDay
import net.caldara.schoolhelper.isTodayYesterday
import net.caldara.schoolhelper.millis2String
import net.caldara.schoolhelper.model.CallRecord

import org.jetbrains.anko.textColor

class CallRecordAdapter(private val records: List<CallRecord>) : RecyclerView.Adapter<CallRecordAdapter.RecordViewHolder>() {

    override fun onBindViewHolder(holder: RecordViewHolder, position: Int) {
        holder.bind(records[position])
    }

    override fun getItemCount(): Int {
        return records.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordViewHolder {
        return RecordViewHolder(parent.inflate(R.layout.view_call_record_item))
    }

    class RecordViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(item: CallRecord) {
            // The name is blank when there is no profile, no map, or no entry for this username.
            val name = Preference.profile?.easemobMap?.get(item.username)?.name ?: ""
            containerView.tv_username.text = name

            // getDay receives the timestamp divided by 1000, while millis2String receives it
            // unchanged. A yyyy-MM-dd date replaces getDay's label unless isTodayYesterday accepts
            // that label, and HH:mm is appended either way.
            var dayLabel = getDay(item.ts / 1000)
            if (!isTodayYesterday(dayLabel))
                dayLabel = millis2String(item.ts, "yyyy-MM-dd")
            containerView.tv_ts.text = dayLabel + " " + millis2String(item.ts, "HH:mm")

            containerView.tv_duration.text = convertDuration(item.duration)
            containerView.tv_duration.textColor = App.applicationContext.resources.getColor(if (isHungup(item.duration)) R.color.warn else R.color.hint)
        }

        /**
         * Only the first two colon-separated parts are read, so "1:02:03" gives 1 minute and 2
         * seconds. split always yields at least one element, and an empty or non-numeric part
         * throws NumberFormatException.
         */
        private fun getMin(duration: String): Int {
            val list = duration.split(":")
            return if (list.isNotEmpty()) list[0].toInt() else 0
        }

        private fun getSec(duration: String): Int {
            val list = duration.split(":")
            return if (list.size > 1) list[1].toInt() else 0
        }

        private fun convertDuration(duration: String): String {
            val min = getMin(duration)
            val sec = getSec(duration)

            // For example, "0:00" gives the not-connected label, "0:45" gives 45秒, "3:00" gives
            // 3分钟 and "3:05" gives 3分钟5秒.
            return if (min == 0) {
                if (sec == 0) "未接通" else sec.toString()+"秒"
            } else {
                if (sec == 0) min.toString()+"分钟" else min.toString()+"分钟"+sec.toString()+"秒"
            }
        }

        /**
         * This is the same zero test as the not-connected case, so those rows use the warn color
         * and all other rows the hint color.
         */
        private fun isHungup(duration: String): Boolean {
            return getMin(duration) == 0 && getSec(duration) == 0
        }
    }
}
