/*
 * Reports a fixed progress step for one dataset to the task when a calendar result, possibly null,
 * is delivered.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.SchoolCalendar

internal class CalendarCallback2(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val dataset: OfflineDataset, private val progressBy: Int
) : (SchoolCalendar?) -> Unit {
    /**
     * A null calendar still publishes the same step as a loaded one.
     */
    override fun invoke(calendar: SchoolCalendar?) {
        task.publishProgress(dataset, progressBy)
    }
}
