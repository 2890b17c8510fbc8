/*
 * Attendance total for one class on one day; Gson maps "day" to day_of_attendance.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

data class LearnerAttendanceSummary(
    var class_id: String,
    @SerializedName("day") var day_of_attendance: String = "",
    var total_attendance: Int = 0
)
