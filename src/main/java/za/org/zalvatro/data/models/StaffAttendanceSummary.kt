/*
 * Carries the attendance total for one day, read from the JSON key "day".
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

data class StaffAttendanceSummary(
    @SerializedName("day")
    var day_of_attendance: String = "",
    var total_attendance: Int = 0
){
}
