/*
 * A Staff-to-Unit callback for manual sync. The returned staff is ignored, and staffRepository and
 * schoolId are kept but never read, so the only effect is one fixed progress step on the task.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.data.repositories.StaffRepository.IStaffRepository

/**
 * The constructor takes progressBy as already worked out, and each call reports that same value to
 * the task without rescaling it.
 */
internal class StaffEditedSyncCallback(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val staffRepository: IStaffRepository,
    private val schoolId: Int,
    private val value: OfflineDataset,
    private val progressBy: Int
) : (Staff) -> Unit {

    /**
     * Each call moves progress for value forward by progressBy.
     */
    override fun invoke(it: Staff) {
        task.publishProgress(value, progressBy)
    }
}
