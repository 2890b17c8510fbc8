package za.org.zalvatro.fragments

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

import za.org.zalvatro.data.DataLists
import za.org.zalvatro.data.models.OfflineDataset

/**
 * Completion callback for a data-lists fetch. It advances progress by progressBy even when the
 * result is null.
 */
internal class SyncClassInfoLambda3(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val dataset: OfflineDataset,
    private val progressBy: Int
) : Lambda(1), Function1<DataLists?, Unit> {
    public override fun invoke(it: DataLists?) {
        ManualSyncFragment.ProgressAsyncTask.publishProgress(task, dataset, progressBy)
    }
}
