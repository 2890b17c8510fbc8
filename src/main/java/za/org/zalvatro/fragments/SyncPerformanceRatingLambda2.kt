/*
 * Reports sync progress when a possibly null SchoolStandarNonStanderLearner result arrives, by
 * passing the stored dataset and step size to the task's publishProgress.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.SchoolStandarNonStanderLearner

internal class SyncPerformanceRatingLambda2(private val task: ManualSyncFragment.ProgressAsyncTask,
                                            private val value: OfflineDataset,
                                            private val progressBy: Int) : (SchoolStandarNonStanderLearner?) -> Unit {

    /**
     * The result is ignored, so a null value reports progress exactly like a present one.
     */
    override fun invoke(it: SchoolStandarNonStanderLearner?) {
        task.publishProgress(value, progressBy)
    }

}
