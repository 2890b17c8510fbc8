/*
 * Handles a learner loaded for the view-learner screen. A null result shows the offline
 * confirmation and changes nothing. Otherwise it converts caregiver status text to enum values and
 * stores the learner in DataManager. It then reformats the learner's dates for display, attaches
 * the current school, and rebinds the fragment on the UI thread.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import za.org.zalvatro.common.CareGiverStatusType
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Learner
import java.util.Locale

class LearnerLoadedHandler(private val learnerFragment: ViewLearnerStep3Fragment) : (Learner?) -> Unit {
    override fun invoke(learner: Learner?) {
        if (learner == null) {
            learnerFragment.activity?.showOfflineConfirmation()
            return
        }

        // Map the status text onto the enum constant of the same name
        for (giver in learner.caregivers) {
            // valueOf throws if the uppercased text matches no constant, and toUpperCase uses the
            // root locale.
            giver.status_type = CareGiverStatusType.valueOf(giver.status_type_text.toUpperCase(Locale.ROOT))
        }

        // The learner becomes the shared instance first; the date fields below are then rewritten
        // in place on that same object.
        DataManager.learnerInstance = learner
        // Each date is passed through toSafeString before formatting, so a null field is still
        // handed to formatAppDate.
        DataManager.learnerInstance.date_of_birth = Utils.formatAppDate(DataManager.learnerInstance.date_of_birth.toSafeString())
        DataManager.learnerInstance.started_on = Utils.formatAppDate(DataManager.learnerInstance.started_on.toSafeString())
        DataManager.learnerInstance.enrolled_at = Utils.formatAppDate(DataManager.learnerInstance.enrolled_at.toSafeString())
        DataManager.learnerInstance.effective_fee_date = Utils.formatAppDate(DataManager.learnerInstance.effective_fee_date.toSafeString())
        DataManager.learnerInstance.school = DataManager.schoolInstance.copy()

        learnerFragment.activity?.runOnUiThread {
            // The view can be gone by the time this runs, so databind is called only while the
            // fragment still has a view.
            if (learnerFragment.view != null) learnerFragment.databind()
        }
    }
}
