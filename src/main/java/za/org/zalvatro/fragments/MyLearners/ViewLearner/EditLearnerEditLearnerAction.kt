/*
 * A callable that saves the edited learner from the given fragment through the learner repository
 * under the given school id. The result callback turns each caregiver's status text into a
 * CareGiverStatusType and makes the returned learner the shared DataManager learner. It then
 * reformats that learner's dates, gives it a copy of the shared school and goes back on the UI
 * thread.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.app.Dialog
import android.widget.TextView
import za.org.zalvatro.R
import za.org.zalvatro.common.CareGiverStatusType
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import java.util.Locale

class EditLearnerEditLearnerAction(private val fragment: EditLearnerFragment, private val schoolId: Int, private val progressDialog: Dialog?) : () -> Unit {
    override fun invoke() {
        DataFacade(fragment.activity).learnerRepository.editLearner(fragment.learner, schoolId) {
            // Text is upper-cased with Locale.ROOT so the enum name matches in any device locale;
            // a null text throws at the !!, and a name with no matching constant makes valueOf
            // throw.
            it.caregivers.forEach { item ->
                item.status_type = CareGiverStatusType.valueOf(item.status_type_text!!.toUpperCase(Locale.ROOT))
            }
            DataManager.Factory.learnerInstance = it;
            DataManager.Factory.learnerInstance.date_of_birth = Utils.formatAppDate(DataManager.Factory.learnerInstance.date_of_birth.toSafeString())
            DataManager.Factory.learnerInstance.started_on = Utils.formatAppDate(DataManager.Factory.learnerInstance.started_on.toSafeString())
            DataManager.Factory.learnerInstance.enrolled_at = Utils.formatAppDate(DataManager.Factory.learnerInstance.enrolled_at.toSafeString())
            // When the returned fee date formats to an empty string, the learner keeps the value
            // currently shown in the effective fee date field.
            DataManager.Factory.learnerInstance.effective_fee_date = Utils.formatAppDate(DataManager.Factory.learnerInstance.effective_fee_date.toSafeString()).ifEmpty {
                fragment.requireView().findViewById<TextView>(R.id.txt_effective_fee_date).text.toString() }
            DataManager.Factory.learnerInstance.school = DataManager.Factory.schoolInstance.copy();

            // The callback runs on the worker thread; going back pops the fragment back stack,
            // which must happen on the main thread.
            fragment.activity?.runOnUiThread { fragment.activity?.onBackPressed() }
        }

        // This runs once editLearner returns and does not wait on the callback above.
        if (progressDialog != null) progressDialog.dismiss()
    }
}
