package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.app.Dialog
import android.content.Context

import za.org.zalvatro.data.DataFacade

/**
 * Runs as a plain function value. The fetched learner is handled by LearnerLoadedHandler, which
 * is given the fragment.
 */
internal class ViewLearnerStep3FetchLearnerAction(
        private val fragment: ViewLearnerStep3Fragment,
        private val schoolId: Int,
        private val learnerId: String,
        private val progressDialog: Dialog?
) : () -> Unit {
    override fun invoke() {
        // The cast fails if the fragment has no activity, so this must run while the fragment is
        // attached.
        DataFacade(fragment.activity as Context)
                .learnerRepository
                .getLearner(schoolId, learnerId, LearnerLoadedHandler(fragment))
        progressDialog?.dismiss()
    }
}
