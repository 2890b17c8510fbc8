/*
 * No-argument callback that LearnerAttendanceSyncCallback passes to recordClassAttendance; each
 * call passes its dataset and weight to the task's publishProgress.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.data.models.OfflineDataset

class ClassAttendanceSyncCallback(
        private val task: ManualSyncFragment.ProgressAsyncTask,
        private val value: OfflineDataset,
        private val progressBy: Int
) : () -> Unit  {

    override fun invoke() {
        this.task.publishProgress(
                this.value,
                this.progressBy
        )
    }
}
