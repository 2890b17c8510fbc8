/*
 * Reports a fixed progress step for one dataset to the task when an income summary result,
 * possibly null, arrives.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.SchoolIncomeSummary

internal class IncomeSummaryCallback11(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val dataset: OfflineDataset, private val progressBy: Int
) : (SchoolIncomeSummary?) -> Unit {
    /**
     * A null summary still publishes the same step.
     */
    override fun invoke(summary: SchoolIncomeSummary?) {
        task.publishProgress(
            dataset,
            progressBy
        )
    }
}
