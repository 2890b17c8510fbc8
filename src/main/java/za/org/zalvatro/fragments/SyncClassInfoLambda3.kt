/*
 * Publishes the constructor's fixed progress step for the dataset when data lists arrive, even if
 * the result is null.
 */
package za.org.zalvatro.fragments


import za.org.zalvatro.data.DataLists
import za.org.zalvatro.data.models.OfflineDataset

internal class SyncClassInfoLambda3(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val dataset: OfflineDataset,
    private val progressBy: Int
) : (DataLists?) -> Unit {
    override fun invoke(it: DataLists?) {
        task.publishProgress(dataset, progressBy)
    }
}
