/*
 * Tallies learner records still pending offline for the current school and adds one labelled
 * dataset per category to the fragment. It then posts ShowLearnerSyncDialog through the activity
 * and dismisses the progress dialog. If the activity is null, the dialog is not posted, but the
 * progress dialog is still dismissed.
 */
package za.org.zalvatro.fragments

import android.app.Dialog
import android.content.SharedPreferences

import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.common.OfflineSync
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.repositories.OfflineRepository.BusinessData
import za.org.zalvatro.data.repositories.OfflineRepository.LearnerData

internal class FetchOfflineLearnerData(val fragment: ManualSyncFragment,
                                        val prefs: SharedPreferences?, private val progressDialog: Dialog?): () -> Unit {

    override fun invoke() {
        val schoolId = DataManager.schoolInstance.id!!
        val data = LearnerData(fragment.activity)
        val dataBusiness = BusinessData(fragment.activity)

        // Enrolled, edited and left learners are summed; for example 2, 1 and 0 give "3 pending
        // offline data".
        val learners = data.getEnrolledLearners(schoolId).size + data.getEditedLearners(schoolId).size + data.getLearnersLeft(schoolId).size
        this.fragment.datasets.add(OfflineDataset(OfflineSync.LEARNERS, "${if (learners > 0) learners else "No"} pending offline data"))

        val attendance = data.getLearnerAttendance(schoolId).size
        this.fragment.datasets.add(OfflineDataset(OfflineSync.LEARNER_ATTENDANCE, "${if (attendance > 0) attendance else "No"} pending offline data"))

        // Both assessment queries take no school id, unlike the other queries here.
        val assessments = data.getLearnerAssessment().size + data.getCompetenciesLearnerAssessment().size
        this.fragment.datasets.add(OfflineDataset(OfflineSync.LEARNER_ASSESSMENT, "${if (assessments > 0) assessments else "No"} pending offline data"))

        // Fee payments are listed only when the GIRAFFE check matches, counted from the business
        // repository's actual income by learner.
        if ("giraffe" == BuildFlavor.GIRAFFE.apply()) {
            val feesPaid = dataBusiness.getActualIncomeByLearner(schoolId).size
            this.fragment.datasets.add(OfflineDataset(OfflineSync.LEARNER_PAYMENT, "${if (feesPaid > 0) feesPaid else "No"} pending offline data"))
        }

        fragment.activity?.runOnUiThread(ShowLearnerSyncDialog(this))

        progressDialog?.dismiss()
    }
}
