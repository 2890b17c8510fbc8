/*
 * Saves the shared DataManager.schoolInstance for schoolId through the school repository,
 * forwarding the non-null saved school to UpdateSchoolProfileResultHandler, then dismisses any
 * progress dialog.
 */
package unnamed

import android.app.Dialog

import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager

class UpdateSchoolProfileAction(val fragment: OperationsFinancialsHrFragment, private val schoolId: Int, private val progressDialog: Dialog?) : () -> Unit
{
    override fun invoke()
    {
        DataFacade(fragment.activity).schoolRepository.saveSchool(schoolId, DataManager.schoolInstance) { UpdateSchoolProfileResultHandler(this)(it!!) }

        progressDialog?.dismiss()
    }
}
