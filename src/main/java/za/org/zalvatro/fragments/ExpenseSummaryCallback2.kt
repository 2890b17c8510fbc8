/*
 * Reports a fixed progress step for one dataset to the task when an expense summary result,
 * possibly null, arrives.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.SchoolExpenseSummary

internal class ExpenseSummaryCallback2(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val dataset: OfflineDataset, private val progressBy: Int
) : (SchoolExpenseSummary?) -> Unit {
    /**
     * A null summary still publishes the same step.
     */
    override fun invoke(summary: SchoolExpenseSummary?) {
        task.publishProgress(
            dataset,
            progressBy
        )
    }
}
