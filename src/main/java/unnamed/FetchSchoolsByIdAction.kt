/*
 * Requests the school with schoolId through the school repository, passing the result to
 * FetchSchoolsByIdResultHandler, then dismisses any progress dialog.
 */
package unnamed

import android.app.Dialog

import za.org.zalvatro.data.DataFacade

class FetchSchoolsByIdAction(val fragment: OperationsFinancialsHrFragment, private val schoolId: Int, private val progressDialog: Dialog?) : () -> Unit
{
    override fun invoke()
    {
        DataFacade(fragment.activity).schoolRepository.getSchoolById(schoolId, FetchSchoolsByIdResultHandler(this))

        progressDialog?.dismiss()
    }
}
