/*
 * Saves the given calendar for schoolId through the school repository, forwarding the non-null
 * returned calendar to SaveCalendarResultHandler, then dismisses any progress dialog.
 */
package unnamed

import android.app.Dialog

import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.models.SchoolCalendar

class SaveCalendarAction(val fragment: OperationsFinancialsHrFragment, private val schoolId: Int, private val calendar: SchoolCalendar, private val progressDialog: Dialog?) : () -> Unit
{
    override fun invoke()
    {
        DataFacade(fragment.activity).schoolRepository.saveCalendar(schoolId, calendar) { SaveCalendarResultHandler(this)(it!!) }

        progressDialog?.dismiss()
    }
}
