/*
 * Reports sync progress once a list of School records arrives, by forwarding the stored dataset
 * and step size to the task's publishProgress.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.School

internal class SyncProfileEditsLambda4(private val task: ManualSyncFragment.ProgressAsyncTask,
                                       private val value: OfflineDataset,
                                       private val progressBy: Int) : (List<School>) -> Unit {

    /**
     * The list is not read, so its size does not change the step.
     */
    override fun invoke(it: List<School>) {
        task.publishProgress(value, progressBy)
    }

}
