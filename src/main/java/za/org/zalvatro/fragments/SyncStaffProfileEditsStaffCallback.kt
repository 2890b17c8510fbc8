/*
 * Called with a staff record after a profile edit syncs; it ignores the record and publishes the
 * dataset's fixed progress step.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.data.repositories.StaffRepository.IStaffRepository

internal class SyncStaffProfileEditsStaffCallback(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val staffRepository: IStaffRepository,
    private val schoolId: Int,
    private val value: OfflineDataset,
    private val progressBy: Int
) : (Staff) -> Unit {

    override fun invoke(it: Staff) {
        task.publishProgress(value, progressBy)
    }
}
