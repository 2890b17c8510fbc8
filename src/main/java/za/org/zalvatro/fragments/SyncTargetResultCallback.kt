/*
 * Receives the targets from a first request without reading them. If the sync task is still
 * running, it requests targets for the school from fromYear with a null third argument. It
 * publishes the dataset's progress step only when that second request calls back.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.Targets
import za.org.zalvatro.data.repositories.SchoolRepository.ISchoolRepository

internal class SyncTargetResultCallback(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val schoolRepository: ISchoolRepository,
    private val schoolId: Int,
    private val fromYear: Int,
    private val value: OfflineDataset,
    private val progressBy: Int
) : (Targets) -> Unit {

    override fun invoke(it: Targets) {
        if (task.fragment.progressTask != null && !task.fragment.progressTask!!.isCancelled) {
            schoolRepository.getTargets(schoolId, fromYear, null) {
                task.publishProgress(value, progressBy)
            }
        }
    }
}
