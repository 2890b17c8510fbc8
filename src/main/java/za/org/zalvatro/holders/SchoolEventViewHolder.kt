/*
 * Shows one calendar event as its name plus a start and end clock time, with a single action label
 * whose text depends on the constructor flag. bind parses each stored date string twice with the
 * same pattern, once for the hour and once for the minute, and setOnItemClickListener passes
 * clicks to the adapter's listener with the holder's position at click time.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.toDate
import za.org.zalvatro.data.models.CalendarEvent

class SchoolEventViewHolder(itemView: View, private val isDeleteable: Boolean) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<CalendarEvent> {
    private val tvEventName: TextView = itemView.findViewById(R.id.tv_event_name)
    private val tvView: TextView = itemView.findViewById(R.id.tvView)

    override fun bind(calEvent: CalendarEvent) {
        // Each part is zero-padded to two digits, so hour 9 and minute 5 give "09:05".
        val fromTime =
            calEvent.fromDate.toDate("dd-MMM-yyyy HH:mm").get(Calendar.HOUR_OF_DAY).toString()
                .padStart(2, '0') + ":" + calEvent.fromDate.toDate("dd-MMM-yyyy HH:mm")
                .get(Calendar.MINUTE).toString().padStart(2, '0')
        val toTime =
            calEvent.toDate.toDate("dd-MMM-yyyy HH:mm").get(Calendar.HOUR_OF_DAY).toString()
                .padStart(2, '0') + ":" + calEvent.toDate.toDate("dd-MMM-yyyy HH:mm")
                .get(Calendar.MINUTE).toString().padStart(2, '0')
        // The time range goes on a second line under the event name, so an 08:00 to 09:30 event
        // reads "Time - 08:00 To 09:30".
        tvEventName.text = "${calEvent.event}\nTime - $fromTime To $toTime"
        // The label follows only the flag fixed at construction and not any field of the event.
        tvView.text = if (isDeleteable) "Delete" else "View"
    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        // Only the action label takes clicks.
        tvView.setOnClickListener { itemClickListener.onItemClick(adapterPosition, it) }
    }
}
