/*
 * Reports sync progress once a possibly null Franchisee arrives, by forwarding the stored dataset
 * and step size to the task's publishProgress.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.Franchisee
import za.org.zalvatro.data.models.OfflineDataset

internal class SyncProfileEditsLambda5(private val task: ManualSyncFragment.ProgressAsyncTask,
                                       private val value: OfflineDataset,
                                       private val progressBy: Int) : (Franchisee?) -> Unit {

    /**
     * Null and present Franchisee values report progress the same way.
     */
    override fun invoke(it: Franchisee?) {
        task.publishProgress(value, progressBy)
    }

}
