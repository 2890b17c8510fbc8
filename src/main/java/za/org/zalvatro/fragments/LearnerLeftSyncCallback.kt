/*
 * Reports sync progress after a learner leaves, by handing the stored dataset and step size to the
 * owning task's publishProgress. The repository and school id are held but not read.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.repositories.LearnerRepository.ILearnerRepository

internal class LearnerLeftSyncCallback(private val task: ManualSyncFragment.ProgressAsyncTask,
                                   private val learnerRepository: ILearnerRepository,
                                   private val schoolId: Int,
                                   private val value: OfflineDataset,
                                   private val progressBy: Int) : () -> Unit {

    /**
     * Takes no input, so each call repeats the same progress report.
     */
    override fun invoke() {
        task.publishProgress(value, progressBy)
    }

}
