/*
 * Reports sync progress once a School result arrives, by handing the stored dataset and step size
 * to the task's publishProgress.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.School

internal class SyncProfileEditsLambda1(private val task: ManualSyncFragment.ProgressAsyncTask,
                                       private val value: OfflineDataset,
                                       private val progressBy: Int) : (School) -> Unit {

    /**
     * The School is not read, so only the fixed progress values are sent.
     */
    override fun invoke(it: School) {
        task.publishProgress(value, progressBy)
    }

}
