/*
 * Publishes a constant progress step for the dataset whenever a ClassInfo is delivered, ignoring
 * its contents.
 */
package za.org.zalvatro.fragments


import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.repositories.ClassRepository.IClassRepository

internal class SyncClassInfoLambda2(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val classRepository: IClassRepository,
    private val schoolId: Int,
    private val dataset: OfflineDataset,
    private val progressBy: Int
) : (ClassInfo) -> Unit {
    /**
     * The step comes from the constructor, so every call adds the same amount to the bar.
     */
    override fun invoke(it: ClassInfo) {
        task.publishProgress(dataset, progressBy)
    }
}
