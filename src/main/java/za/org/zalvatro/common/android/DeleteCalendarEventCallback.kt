package za.org.zalvatro.common.android

import android.app.Activity

import za.org.zalvatro.data.models.SchoolCalendar

/**
 * Removes the deleted item from the adapter list that matches the action's type, then saves the
 * rest on the UI thread, after the delete rather than beside it. The calendar argument is not read.
 */
internal class DeleteCalendarEventCallback(private val action: DeleteCalendarEventAction): (SchoolCalendar?) -> Unit{
    override fun invoke(calendar: SchoolCalendar?) {
        if(action.type == "holiday"){
            (action.adapter.holidays as MutableList).remove(action.event)
        }
        if(action.type == "event"){
            (action.adapter.events as MutableList).remove(action.event)
        }
        (action.adapter.mcontext as Activity).runOnUiThread {
            action.adapter.saveCalendar(SchoolCalendar(ArrayList(), action.adapter.events.toMutableList(), action.adapter.holidays.toMutableList()))
        }
    }

}
