package za.org.zalvatro.fragments

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

import za.org.zalvatro.data.models.OfflineDataset

/**
 * No-argument completion callback. Each call advances progress by progressBy on the given task and
 * dataset.
 */
internal class SyncInventoryLambda(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val dataset: OfflineDataset,
    private val progressBy: Int
) : Lambda(0), Function0<Unit> {
    public override fun invoke() {
        ManualSyncFragment.ProgressAsyncTask.publishProgress(task, dataset, progressBy)
    }
}
