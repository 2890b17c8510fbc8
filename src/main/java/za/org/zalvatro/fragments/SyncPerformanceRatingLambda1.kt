/*
 * Reports sync progress when a possibly null SchoolPerformanceRevenue result arrives, by passing
 * the stored dataset and step size to the task's publishProgress.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.SchoolPerformanceRevenue

internal class SyncPerformanceRatingLambda1(private val task: ManualSyncFragment.ProgressAsyncTask,
                                            private val value: OfflineDataset,
                                            private val progressBy: Int) : (SchoolPerformanceRevenue?) -> Unit {

    /**
     * Null and non-null results are handled alike, since the result is never read.
     */
    override fun invoke(it: SchoolPerformanceRevenue?) {
        task.publishProgress(value, progressBy)
    }

}
