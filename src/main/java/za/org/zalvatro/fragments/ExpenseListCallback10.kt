/*
 * Reports a fixed progress step for one dataset to the task whenever a list of school expenses is
 * delivered.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.SchoolExpense

internal class ExpenseListCallback10(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val dataset: OfflineDataset, private val progressBy: Int
) : (List<SchoolExpense>) -> Unit {
    /**
     * The list contents are unused, so an empty list publishes the full step too.
     */
    override fun invoke(it: List<SchoolExpense>) {
        task.publishProgress(
            dataset,
            progressBy
        )
    }
}
