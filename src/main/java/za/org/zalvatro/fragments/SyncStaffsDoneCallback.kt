/*
 * When staff syncing finishes, publishes the dataset's fixed progress step to the task.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset

internal class SyncStaffsDoneCallback(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val value: OfflineDataset,
    private val progressBy: Int
) : () -> Unit {

    override fun invoke() {
        task.publishProgress(value, progressBy)
    }
}
