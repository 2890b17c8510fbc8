/*
 * Handles a tap on a calendar cell that holds events. When the adapter is editable, it opens the
 * shared calendar action menu with both holiday items hidden, and hands the user's choice to
 * EventMenuItemClickListener. When the adapter is not editable, it only shows the event or events
 * read-only. The events list is passed on so later dialogs can choose between the single-event and
 * multi-event views.
 */
package za.org.zalvatro.common.android

import android.view.View
import android.widget.PopupMenu

import za.org.zalvatro.R
import za.org.zalvatro.common.toBoolean
import za.org.zalvatro.data.models.CalendarEvent

internal class EventSlotClickListener(val adapter: SchoolCalendarGridViewAdapter, val anchor: View, val event: CalendarEvent, val events: List<CalendarEvent>, val date: String): View.OnClickListener{
    override fun onClick(p0: View?) {
        if(adapter.editable) {
            val popup = PopupMenu(adapter.mcontext, anchor);
            val menuInflater = popup.getMenuInflater()
            menuInflater.inflate(R.menu.menu_calendar_event_action, popup.menu);
            popup.menu.findItem(R.id.markHoliday).isVisible = false
            popup.menu.findItem(R.id.unmarkHoliday).isVisible = false
            // Delete stays visible only for an editable school event: for example, is_school 1
            // with national and regional 0. A national, regional or non-school event loses the
            // delete item.
            if (!event.is_editable.toBoolean() || !adapter.editable ||
                (event.is_national == 1 || event.is_regional == 1 || event.is_school == 0)
            ) {
                popup.menu.findItem(R.id.deleteEvent).isVisible = false
            }
            popup.setOnMenuItemClickListener(EventMenuItemClickListener(this))
            popup.show()
        }else{
            // Read-only path: a single event opens its own view dialog, while several open the
            // list dialog in view mode (false).
            if(events.size==1) {
                adapter.showEventViewDialog(event,"event")
            }else{
                adapter.showMultipleEventViewDialog(events,"event",date,false)
            }
        }
    }
}
