/*
 * Callback for a learner payment sync: whether the record is null or not, it reports a fixed step
 * of 50 for its dataset.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.LearnerPaymentRecord
import za.org.zalvatro.data.models.OfflineDataset

class LearnerPaymentSyncCallback(
        private val task: ManualSyncFragment.ProgressAsyncTask,
        private val value: OfflineDataset
) : (LearnerPaymentRecord?) -> Unit  {

    override fun invoke(it: LearnerPaymentRecord?) {
        this.task.publishProgress(
                this.value,
                50
        )
    }
}
