/*
 * A no-argument callback for staff assessment sync that reports progress by passing its stored
 * dataset and step size to the task's publishProgress.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset

internal class SyncStaffAssessmentLambda1(private val task: ManualSyncFragment.ProgressAsyncTask,
                                          private val value: OfflineDataset,
                                          private val progressBy: Int) : () -> Unit {

    /**
     * Takes no input, so every call repeats the same progress report.
     */
    override fun invoke() {
        task.publishProgress(value, progressBy)
    }

}
