/*
 * Reports sync progress once a Franchisee result arrives, by handing the stored dataset and step
 * size to the task's publishProgress.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.Franchisee
import za.org.zalvatro.data.models.OfflineDataset

internal class SyncProfileEditsLambda2(private val task: ManualSyncFragment.ProgressAsyncTask,
                                       private val value: OfflineDataset,
                                       private val progressBy: Int) : (Franchisee) -> Unit {

    /**
     * The Franchisee is not read, so only the fixed progress values are sent.
     */
    override fun invoke(it: Franchisee) {
        task.publishProgress(value, progressBy)
    }

}
