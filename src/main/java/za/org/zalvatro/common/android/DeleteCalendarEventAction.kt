/*
 * Asks the school repository to delete one calendar item and closes the progress dialog.
 */
package za.org.zalvatro.common.android

import android.app.Dialog

import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.models.CalendarEvent

internal class DeleteCalendarEventAction(val adapter: SchoolCalendarGridViewAdapter, val schoolId: Int, val eventId: Int,val type: String,val event: CalendarEvent, val progressDialog: Dialog): ()->Unit{
    override fun invoke() {
        DataFacade(adapter.mcontext).schoolRepository.deleteCalendar(schoolId, eventId,DeleteCalendarEventCallback(this) )
        // The dialog is closed as soon as deleteCalendar returns, not from
        // DeleteCalendarEventCallback.
        progressDialog.dismiss()
    }

}
