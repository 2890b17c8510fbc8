/*
 * Reports sync progress when a list of RegistrationChecklist entries arrives, by forwarding the
 * stored dataset and step size to the task's publishProgress.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.RegistrationChecklist

internal class SyncProfileEditsLambda6(private val task: ManualSyncFragment.ProgressAsyncTask,
                                       private val value: OfflineDataset,
                                       private val progressBy: Int) : (List<RegistrationChecklist>) -> Unit {

    /**
     * The checklist is not read, so an empty list still adds the full step size.
     */
    override fun invoke(it: List<RegistrationChecklist>) {
        task.publishProgress(value, progressBy)
    }

}
