/*
 * Reports a fixed progress step for one dataset to the held task when an income summary result,
 * possibly null, arrives.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.SchoolIncomeSummary

internal class IncomeSummaryCallback8(
    private val updateDetailsTask: ManualSyncFragment.ProgressAsyncTask,
    private val dataset: OfflineDataset, private val progressBy: Int
) : (SchoolIncomeSummary?) -> Unit {
    /**
     * The summary is unused, so null publishes the same step.
     */
    override fun invoke(summary: SchoolIncomeSummary?) {
        updateDetailsTask.publishProgress(
            dataset,
            progressBy
        )
    }
}
