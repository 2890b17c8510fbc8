/*
 * Called once per synced staff item with no arguments; each call publishes the same fixed progress
 * step for the dataset.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.repositories.StaffRepository.IStaffRepository

internal class SyncStaffsForEachCallback(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val staffRepository: IStaffRepository,
    private val schoolId: Int,
    private val value: OfflineDataset,
    private val progressBy: Int
) : () -> Unit {

    override fun invoke() {
        task.publishProgress(value, progressBy)
    }
}
