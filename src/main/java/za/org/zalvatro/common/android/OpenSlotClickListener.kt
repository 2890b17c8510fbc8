/*
 * Handles a tap on a calendar cell with no events or holidays. It offers a menu trimmed to adding
 * an event or marking a holiday, handled by OpenSlotMenuItemClickListener. The menu opens only
 * when the cell's date is not before today. Unlike the event and holiday slot listeners, it does
 * not check adapter.editable.
 */
package za.org.zalvatro.common.android

import android.view.View
import android.widget.PopupMenu

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toDate

internal class OpenSlotClickListener(val adapter: SchoolCalendarGridViewAdapter, val anchor: View, val date: String): View.OnClickListener{
    override fun onClick(p0: View?) {
        val popup = PopupMenu(adapter.mcontext, anchor);
        val menuInflater = popup.getMenuInflater()
        menuInflater.inflate(R.menu.menu_calendar_event_action, popup.menu)
        popup.menu.findItem(R.id.unmarkHoliday).isVisible = false
        popup.menu.findItem(R.id.viewEvent).isVisible = false
        popup.menu.findItem(R.id.deleteEvent).isVisible = false

        // Both today and the cell date are turned into millisecond values through toDate, so they
        // can be compared as plain numbers.
        val todayCompare = Utils.today().toDate().timeInMillis
        val dateCompare = date.toDate().timeInMillis
        // A negative diff means the cell's date lies before today, so the tap does nothing.
        val diff = dateCompare - todayCompare
      // Actions are only offered for today or later dates
      if(diff>=0){
          popup.setOnMenuItemClickListener(OpenSlotMenuItemClickListener(this))
          popup.show()
      }

    }
}
