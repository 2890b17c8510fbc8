/*
 * Reports a fixed progress step for one dataset to the held task when an expense summary result,
 * possibly null, arrives.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.SchoolExpenseSummary

internal class ExpenseSummaryCallback4(
    private val updateDetailsTask: ManualSyncFragment.ProgressAsyncTask,
    private val dataset: OfflineDataset, private val progressBy: Int
) : (SchoolExpenseSummary?) -> Unit {
    /**
     * The summary is unused, so null publishes the same step as a real summary.
     */
    override fun invoke(summary: SchoolExpenseSummary?) {
        updateDetailsTask.publishProgress(
            dataset,
            progressBy
        )
    }
}
