/*
 * Holds one staff member's attendance for a requested day and for the previous working day, each
 * with an attended flag and an absence reason, mapped to JSON keys through Gson annotations.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

data class StaffAttendance(
    @SerializedName("staff_id")
    var staffId: String,
    @SerializedName("first_name")
    var staff_first_name: String,
    @SerializedName("last_name")
    var staff_last_name: String,
    @SerializedName("for_day")
    var day_of_attendance: String = "",
    var attended: Int? = 1,
    @SerializedName("for_day_reason")
    var absent_reason: String = "",
    @SerializedName("previous_working_day")
    var day_of_attendance_past: String? = "",
    @SerializedName("previous_working_day_attended")
    var attended_past:Int? = 1,
    @SerializedName("previous_working_day_reason")
    var absent_reason_past: String? = "",
    var is_active: Int = 1,
    var is_confirmed : Int =0,
    var is_temporary : Int = 0,
    @SerializedName("start_date")
    var started_on : String = ""){

}
