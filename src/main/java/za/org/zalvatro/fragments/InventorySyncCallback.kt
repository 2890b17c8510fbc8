/*
 * Callback run with a synced inventory list; it ignores the list and passes its stored dataset and
 * progressBy step to the task's publishProgress.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.Inventory
import za.org.zalvatro.data.models.OfflineDataset

class InventorySyncCallback(
        private val task: ManualSyncFragment.ProgressAsyncTask,
        private val value: OfflineDataset,
        private val progressBy: Int
) : (List<Inventory>) -> Unit  {

    override fun invoke(it: List<Inventory>) {
        this.task.publishProgress(
                this.value,
                this.progressBy
        )
    }
}
