/*
 * Reports staff assessment sync progress when a list of AssessmentQuestion entries arrives, by
 * forwarding the stored dataset and step size to the task's publishProgress.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.data.models.OfflineDataset

internal class SyncStaffAssessmentLambda4(private val task: ManualSyncFragment.ProgressAsyncTask,
                                          private val value: OfflineDataset,
                                          private val progressBy: Int) : (List<AssessmentQuestion>) -> Unit {

    /**
     * The questions are not read, so an empty list reports the same step as a full one.
     */
    override fun invoke(it: List<AssessmentQuestion>) {
        task.publishProgress(value, progressBy)
    }

}
