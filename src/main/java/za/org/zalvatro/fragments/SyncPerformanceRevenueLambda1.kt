/*
 * Reports sync progress when a possibly null SchoolRevenueSummary arrives, by passing the stored
 * dataset and step size to the task's publishProgress.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.SchoolRevenueSummary

internal class SyncPerformanceRevenueLambda1(private val task: ManualSyncFragment.ProgressAsyncTask,
                                             private val value: OfflineDataset,
                                             private val progressBy: Int) : (SchoolRevenueSummary?) -> Unit {

    /**
     * The summary is not inspected, so a null summary reports the same progress as a present one.
     */
    override fun invoke(summary: SchoolRevenueSummary?) {
        task.publishProgress(value, progressBy)
    }

}
