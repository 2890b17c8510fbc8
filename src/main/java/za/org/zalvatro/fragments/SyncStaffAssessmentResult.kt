/*
 * Reports a fixed progress step for the offline dataset once assessment responses arrive; the
 * responses themselves are not read.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.OfflineDataset

internal class SyncStaffAssessmentResult(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val value: OfflineDataset,
    private val progressBy: Int
) : (List<AssessmentResponse>) -> Unit {

    override fun invoke(it: List<AssessmentResponse>) {
        task.publishProgress(value, progressBy)
    }
}
