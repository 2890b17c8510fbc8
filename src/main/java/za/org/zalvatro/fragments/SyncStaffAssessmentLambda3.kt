/*
 * Reports staff assessment sync progress when a list of AssessmentArea entries arrives, by
 * forwarding the stored dataset and step size to the task's publishProgress.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.AssessmentArea
import za.org.zalvatro.data.models.OfflineDataset

internal class SyncStaffAssessmentLambda3(private val task: ManualSyncFragment.ProgressAsyncTask,
                                          private val value: OfflineDataset,
                                          private val progressBy: Int) : (List<AssessmentArea>) -> Unit {

    /**
     * The areas are not read, so an empty list reports the same step as a full one.
     */
    override fun invoke(it: List<AssessmentArea>) {
        task.publishProgress(value, progressBy)
    }

}
