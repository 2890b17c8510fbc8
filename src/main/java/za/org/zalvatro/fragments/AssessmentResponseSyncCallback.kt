/*
 * Callback run with a synced list of assessment responses; the list is not read, and each call
 * only passes the stored dataset and progressBy step to the task's publishProgress.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.repositories.AssessmentRepository.IAssessmentRepository

class AssessmentResponseSyncCallback(
        private val task: ManualSyncFragment.ProgressAsyncTask,
        private val assessmentRepository: IAssessmentRepository,
        private val value: OfflineDataset,
        private val progressBy: Int
) : (List<AssessmentResponse>) -> Unit  {

    override fun invoke(it: List<AssessmentResponse>) {
        // One call gives the task one progressBy step, so repeated deliveries each count
        // separately.
        this.task.publishProgress(
                this.value,
                this.progressBy
        )
    }
}
