/*
 * Turns the fields of the event edit dialog into a CalendarEvent that keeps the original id. It
 * places that event in a fresh SchoolCalendar under the list that matches type. If the adapter
 * accepts the dates, it closes the dialog and hands the calendar to saveCalendar. If not, it shows
 * a toast and leaves the dialog open so the user can correct the dates.
 */
package za.org.zalvatro.common.android

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.CalendarEvent
import za.org.zalvatro.data.models.SchoolCalendar

internal class EventViewSaveClickListener( val adapter: SchoolCalendarGridViewAdapter, val calEvent: CalendarEvent, val eventTypeSpinner: Spinner, val tvTitle: EditText, val tvDescription: EditText, val tvFromDate: TextView, val tvFromTime: TextView,val tvToDate: TextView, val tvToTime: TextView, val type: String, val dialog: Dialog): View.OnClickListener{
    override fun onClick(p0: View?) {
        val id = calEvent.id
        // The spinner's shown text is matched to a system event by name. If no name matches,
        // event_id becomes null.
        val event_id = DataManager.Factory.systemEventList.find { it.name== eventTypeSpinner.selectedItem.toString() }?.id
        val title  = tvTitle.text.toString()
        val description = tvDescription.text.toString()
        // Date and time are joined with one space, so each timestamp becomes the date label text,
        // a space, then the time label text.
        val from_date = "${tvFromDate.text} ${tvFromTime.text}"
        val to_date = "${tvToDate.text} ${tvToTime.text}"
        // The 1, 0 and 1 are fixed flag values. Every edited event is built with them, whatever
        // the original event held.
        val event = CalendarEvent(id, event_id, null, title, description, null, from_date, to_date, 1, 0, null, null, 1)
        val calendar = SchoolCalendar()
        // A type other than "holiday" or "event" leaves both lists empty, yet the calendar is
        // still validated and saved.
        if(type == "holiday"){
            calendar.holidays.add(event)
        }else if(type == "event"){
            calendar.events.add(event)
        }
        // The dialog is closed before saving, and only when validation passes. A failed check
        // keeps the user's input in place.
        if(adapter.validateDate(event)){
            dialog.dismiss()
            adapter.saveCalendar(calendar)
        } else{
            Toast.makeText(adapter.mcontext,"Please enter the valid date.\nFrom-Date should be less than To-Date or equal.", Toast.LENGTH_SHORT).show()
        }

    }

}
