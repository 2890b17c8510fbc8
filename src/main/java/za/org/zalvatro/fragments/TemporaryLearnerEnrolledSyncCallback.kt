/*
 * Callback run with a single temporary enrolled Learner; it does not read the learner and only
 * passes its dataset and progressBy step to the task's publishProgress, once per call.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.repositories.LearnerRepository.ILearnerRepository

class TemporaryLearnerEnrolledSyncCallback(
        private val task: ManualSyncFragment.ProgressAsyncTask,
        private val learnerRepository: ILearnerRepository,
        private val schoolId: Int,
        private val value: OfflineDataset,
        private val progressBy: Int
) : (Learner) -> Unit  {

    override fun invoke(it: Learner) {
        this.task.publishProgress(
                this.value,
                this.progressBy
        )
    }
}
