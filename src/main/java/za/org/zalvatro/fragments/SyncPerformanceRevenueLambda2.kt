/*
 * Reports sync progress when a possibly null SchoolRevenueDetail arrives, by passing the stored
 * dataset and step size to the task's publishProgress.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.SchoolRevenueDetail

internal class SyncPerformanceRevenueLambda2(private val task: ManualSyncFragment.ProgressAsyncTask,
                                             private val value: OfflineDataset,
                                             private val progressBy: Int) : (SchoolRevenueDetail?) -> Unit {

    /**
     * The detail is not inspected, so a null detail reports the same progress as a present one.
     */
    override fun invoke(detail: SchoolRevenueDetail?) {
        task.publishProgress(value, progressBy)
    }

}
