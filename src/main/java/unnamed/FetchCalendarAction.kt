/*
 * Requests the calendar for schoolId through the school repository, handing the result to a
 * FetchCalendarResultHandler, then dismisses any progress dialog.
 */
package unnamed

import android.app.Dialog

import za.org.zalvatro.data.DataFacade

class FetchCalendarAction(val fragment: OperationsFinancialsHrFragment, private val schoolId: Int, private val progressDialog: Dialog?) : () -> Unit
{
    override fun invoke()
    {
        DataFacade(fragment.activity).schoolRepository.getCalendar(schoolId, FetchCalendarResultHandler(this))

        progressDialog?.dismiss()
    }
}
