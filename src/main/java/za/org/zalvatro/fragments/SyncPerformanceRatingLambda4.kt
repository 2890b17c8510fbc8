/*
 * Reports sync progress when a list of RatingMatrix entries arrives, by forwarding the stored
 * dataset and step size to the task's publishProgress.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.RatingMatrix

internal class SyncPerformanceRatingLambda4(private val task: ManualSyncFragment.ProgressAsyncTask,
                                            private val value: OfflineDataset,
                                            private val progressBy: Int) : (List<RatingMatrix>) -> Unit {

    /**
     * The list contents are ignored, so even an empty list adds the full step size.
     */
    override fun invoke(it: List<RatingMatrix>) {
        task.publishProgress(value, progressBy)
    }

}
