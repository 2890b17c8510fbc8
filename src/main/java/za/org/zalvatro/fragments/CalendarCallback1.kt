/*
 * Reports a fixed progress step for one dataset to the task whenever a SchoolCalendar result is
 * delivered to this callback.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.SchoolCalendar

internal class CalendarCallback1(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val dataset: OfflineDataset, private val progressBy: Int
) : (SchoolCalendar) -> Unit {
    /**
     * The calendar value is ignored; only the constructor values reach publishProgress.
     */
    override fun invoke(it: SchoolCalendar) {
        task.publishProgress(
            dataset,
            progressBy
        )
    }
}
