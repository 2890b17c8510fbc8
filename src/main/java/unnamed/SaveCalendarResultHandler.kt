/*
 * Takes the calendar returned by a save and reformats its term dates, and its event and holiday
 * date-times, in place just as the fetch handler does. It stores the calendar as the fragment's
 * dataset, then on the UI thread rebinds the calendar before showing the success dialog.
 */
package unnamed

import za.org.zalvatro.common.Utils
import za.org.zalvatro.data.models.SchoolCalendar

class SaveCalendarResultHandler(private val action: SaveCalendarAction) : (SchoolCalendar) -> Unit
{
    override fun invoke(data: SchoolCalendar)
    {
        for (term in data.terms)
        {
            term.termEnd = Utils.formatAppDate(term.termEnd)
            term.termStart = Utils.formatAppDate(term.termStart)
        }

        for (event in data.events)
        {
            event.fromDate = Utils.formatDate(event.fromDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
            event.toDate = Utils.formatDate(event.toDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
        }

        for (event in data.holidays)
        {
            event.fromDate = Utils.formatDate(event.fromDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
            event.toDate = Utils.formatDate(event.toDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
        }

        // Assigned before the UI post so that the rebind shows the saved calendar.
        action.fragment.dataset = data

        action.fragment.activity?.runOnUiThread()
        {
            action.fragment.bindCalendar()
            action.fragment.showSuccessDialog()
        }
    }
}
