/*
 * Reports sync progress after a Learner is edited, by handing the stored dataset and step size to
 * the owning task's publishProgress. The repository and school id are kept as fields but are not
 * read here.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.repositories.LearnerRepository.ILearnerRepository

internal class LearnerEditedSyncCallback(private val task: ManualSyncFragment.ProgressAsyncTask,
                                   private val learnerRepository: ILearnerRepository,
                                   private val schoolId: Int,
                                   private val value: OfflineDataset,
                                   private val progressBy: Int) : (Learner) -> Unit {

    /**
     * The Learner argument is not read, so every call passes the same dataset and step size.
     */
    override fun invoke(it: Learner) {
        task.publishProgress(value, progressBy)
    }

}
