/*
 * Reports a fixed progress step for one dataset to the task whenever a list of school income
 * entries is delivered.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.SchoolIncome

internal class IncomeListCallback12(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val dataset: OfflineDataset, private val progressBy: Int
) : (List<SchoolIncome>) -> Unit {
    /**
     * The list contents are unused, so an empty list publishes the full step too.
     */
    override fun invoke(it: List<SchoolIncome>) {
        task.publishProgress(
            dataset,
            progressBy
        )
    }
}
