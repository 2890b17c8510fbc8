/*
 * Uploads locally stored staff attendance grouped by day, then downloads attendance records and an
 * attendance summary from a start date up to today. Before each repository call it checks that the
 * fragment's progress task exists and is not cancelled, and skips the call otherwise. Each
 * finished repository call publishes an equal share of 90 progress points for the dataset. The
 * download start is the later of the sync calendar date and the earliest staff start date.
 */
package za.org.zalvatro.fragments

import java.util.Calendar
import kotlin.math.ceil

import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.data.models.StaffAttendance
import za.org.zalvatro.data.repositories.OfflineRepository.StaffData
import za.org.zalvatro.data.repositories.StaffRepository.IStaffRepository

internal class SyncStaffAttendanceStaffs(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val repository: StaffData,
    private val schoolId: Int,
    private val value: OfflineDataset,
    private val staffRepository: IStaffRepository,
    private val fromCalendar: Calendar
) : (List<Staff>) -> Unit {

    override fun invoke(staffs: List<Staff>) {
        var staffAttendance: List<StaffAttendance>? = null
        // Local attendance is read only while the task is running; otherwise it stays null.
        if (task.fragment.progressTask != null && !task.fragment.progressTask!!.isCancelled) {
            staffAttendance = repository.getStaffAttendance(schoolId)
        }

        val grouped = staffAttendance?.groupBy { it.day_of_attendance }
        // A null grouping (task stopped) counts as 2 days, giving ceil(90 / 4) = 23 per step; an
        // empty grouping publishes the full 90 at once and skips the downloads.
        val size = grouped?.size ?: 2
        if (size == 0) {
            task.publishProgress(value, 90)
            return
        }
        // Per-step share of 90 over the days plus the download and summary steps, rounded up:
        // 3 days give 18, 5 days give ceil(12.86) = 13.
        val maxProgressByAttendance = ceil(90F / (size + 2)).toInt()

        grouped?.forEach { (date, attendance) ->
            if (task.fragment.progressTask != null && !task.fragment.progressTask!!.isCancelled) {
                staffRepository.recordStaffAttendance(attendance, schoolId, Utils.formatAppDate(date)) {
                    task.publishProgress(value, maxProgressByAttendance)
                }
            }
        }

        // Calendar.MONTH is zero-based, hence the +1; month index 0 becomes 1.
        val sinceDate = Utils.formatAppDate("${fromCalendar.get(Calendar.YEAR)}-${fromCalendar.get(Calendar.MONTH) + 1}-${fromCalendar.get(Calendar.DATE)}")

        // Earliest staff start date, unless it is not after the calendar start
        val rawMinDate = staffs.filter { it.started_on.toSafeString().isNotEmpty() }
            .map { it.started_on.toSafeString() }
            .minOrNull()
        val minDateFormatted = Utils.formatAppDate(rawMinDate.toSafeString())

        // The comparison is in milliseconds, so a start date equal to the calendar date also keeps
        // the calendar date.
        val finalSinceDate = if (minDateFormatted.toDate().timeInMillis <= fromCalendar.timeInMillis) {
            sinceDate
        } else {
            minDateFormatted
        }

        // The download and the summary each publish one step; they are the two extra steps in the
        // divisor.
        if (task.fragment.progressTask != null && !task.fragment.progressTask!!.isCancelled) {
            staffRepository.getStaffAttendance(schoolId, finalSinceDate, Utils.today()) {
                task.publishProgress(value, maxProgressByAttendance)
            }
        }
        if (task.fragment.progressTask != null && !task.fragment.progressTask!!.isCancelled) {
            staffRepository.getStaffAttendanceSummary(schoolId, finalSinceDate, Utils.today()) {
                task.publishProgress(value, maxProgressByAttendance)
            }
        }
    }
}
