/*
 * Activates a learner through the learner repository; when its callback runs, it clears the cached
 * Learner data and asks the fragment to reload that learner on the UI thread. The progress dialog
 * is dismissed by invoke itself, not by the callback.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.app.Dialog

import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Learner

class ActivateLearnerAction(private val learnerFragment: ViewLearnerStep3Fragment, private val schoolId: Int, private val learnerId: String, private val progressDialog: Dialog?) : () -> Unit {
    override fun invoke() {

        DataFacade(learnerFragment.activity).learnerRepository.activateLearner(schoolId, learnerId) {
            // Drop the cached learner so the reload picks up the activated state
            DataManager.Factory.resetInstance(Learner::class.java)
            // If the fragment has lost its activity by the time the callback runs, the safe call
            // skips the reload.
            learnerFragment.activity?.runOnUiThread {
                learnerFragment.fetchLearner(learnerId)
            }
        }

        progressDialog?.dismiss()
    }
}
