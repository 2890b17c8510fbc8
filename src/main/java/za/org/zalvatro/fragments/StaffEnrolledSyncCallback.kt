/*
 * Can be passed wherever a staff result callback is expected. Invoking it publishes progressBy for
 * value on the ManualSyncFragment task. The repository and school id it holds are never used.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.data.repositories.StaffRepository.IStaffRepository

/**
 * The value reported is fixed when the callback is made, so a repository that calls it more than
 * once advances the bar more than once.
 */
internal class StaffEnrolledSyncCallback(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val staffRepository: IStaffRepository,
    private val schoolId: Int,
    private val value: OfflineDataset,
    private val progressBy: Int
) : (Staff) -> Unit {

    /**
     * Each staff result only advances progress for value by progressBy.
     */
    override fun invoke(it: Staff) {
        task.publishProgress(value, progressBy)
    }
}
