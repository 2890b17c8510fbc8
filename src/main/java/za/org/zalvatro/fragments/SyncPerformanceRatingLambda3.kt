/*
 * Reports sync progress when a list of YTDIncome entries arrives, by forwarding the stored dataset
 * and step size to the task's publishProgress.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.YTDIncome

internal class SyncPerformanceRatingLambda3(private val task: ManualSyncFragment.ProgressAsyncTask,
                                            private val value: OfflineDataset,
                                            private val progressBy: Int) : (List<YTDIncome>) -> Unit {

    /**
     * List size is ignored, so an empty list reports the same progress as a full one.
     */
    override fun invoke(it: List<YTDIncome>) {
        task.publishProgress(value, progressBy)
    }

}
