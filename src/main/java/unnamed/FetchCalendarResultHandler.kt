/*
 * Receives a fetched school calendar and rewrites its term dates, and the date-times of its events
 * and holidays, in place into display form. It then stores the calendar as the fragment's dataset
 * and rebinds the calendar views on the UI thread. A null calendar instead shows the offline
 * confirmation and leaves the dataset untouched.
 */
package unnamed

import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.data.models.SchoolCalendar

class FetchCalendarResultHandler(private val action: FetchCalendarAction) : (SchoolCalendar?) -> Unit
{
    override fun invoke(calendar: SchoolCalendar?)
    {
        if (calendar == null)
        {
            action.fragment.activity?.showOfflineConfirmation()

            return
        }

        for (term in calendar.terms)
        {
            term.termEnd = Utils.formatAppDate(term.termEnd)
            term.termStart = Utils.formatAppDate(term.termStart)
        }

        for (event in calendar.events)
        {
            event.fromDate = Utils.formatDate(event.fromDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
            event.toDate = Utils.formatDate(event.toDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
        }

        for (event in calendar.holidays)
        {
            event.fromDate = Utils.formatDate(event.fromDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
            event.toDate = Utils.formatDate(event.toDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
        }

        // Set before the UI post so that bindCalendar reads the reformatted calendar.
        action.fragment.dataset = calendar

        action.fragment.activity?.runOnUiThread()
        {
            action.fragment.bindCalendar()
        }
    }
}
