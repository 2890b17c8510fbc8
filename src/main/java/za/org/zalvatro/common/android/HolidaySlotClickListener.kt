/*
 * Handles a tap on a calendar cell marked as a holiday. When the adapter is editable, it shows the
 * shared action menu trimmed to viewing and unmarking, and passes the choice to
 * HolidayMenuItemClickListener. When the adapter is not editable, it only opens the holiday's view
 * dialog.
 */
package za.org.zalvatro.common.android

import android.view.View
import android.widget.PopupMenu

import za.org.zalvatro.R
import za.org.zalvatro.common.toBoolean
import za.org.zalvatro.data.models.CalendarEvent

internal class HolidaySlotClickListener(val adapter: SchoolCalendarGridViewAdapter, val anchor: View, val holiday: CalendarEvent): View.OnClickListener{
    override fun onClick(p0: View?) {
        if(adapter.editable) {
            val popup = PopupMenu(adapter.mcontext, anchor);
            val menuInflater = popup.getMenuInflater()
            menuInflater.inflate(R.menu.menu_calendar_event_action, popup.menu);
            // Hides marking, adding and deleting, leaving only viewEvent and unmarkHoliday from
            // this menu.
            popup.menu.findItem(R.id.markHoliday).isVisible = false
            popup.menu.findItem(R.id.addEvent).isVisible = false
            popup.menu.findItem(R.id.deleteEvent).isVisible = false

            // Unmark stays only for an editable school holiday. A national, regional or non-school
            // holiday can then only be viewed.
            if (!holiday.is_editable.toBoolean() || (holiday.is_national == 1 || holiday.is_regional == 1 || holiday.is_school == 0)) {
                popup.menu.findItem(R.id.unmarkHoliday).isVisible = false
            }
            popup.setOnMenuItemClickListener(HolidayMenuItemClickListener(this))
            popup.show()
        }else{
            adapter.showEventViewDialog(holiday,"holiday")
        }
    }
}
