/*
 * Publishes a fixed progress step for the dataset each time this no-argument completion callback
 * is invoked.
 */
package za.org.zalvatro.fragments


import za.org.zalvatro.data.models.OfflineDataset

internal class SyncInventoryLambda(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val dataset: OfflineDataset,
    private val progressBy: Int
) : () -> Unit {
    override fun invoke() {
        task.publishProgress(dataset, progressBy)
    }
}
