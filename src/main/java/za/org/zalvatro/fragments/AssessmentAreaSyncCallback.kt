/*
 * Callback for an assessment-area sync: when invoked, it ignores the area list and passes its
 * stored dataset and progress step to the task's publishProgress.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.AssessmentArea
import za.org.zalvatro.data.models.OfflineDataset

class AssessmentAreaSyncCallback(
        private val task: ManualSyncFragment.ProgressAsyncTask,
        private val value: OfflineDataset,
        private val progressBy: Int
) : (List<AssessmentArea>) -> Unit  {

    override fun invoke(it: List<AssessmentArea>) {
        this.task.publishProgress(
                this.value,
                this.progressBy
        )
    }
}
