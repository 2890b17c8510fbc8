/*
 * One learner's attendance record; Gson maps learner_id, day, attend and consecutive_days to the
 * renamed fields, and attended defaults to 1.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

data class LearnerAttendance(
    @SerializedName("learner_id") var learnerId:String,
    var learnerName:String,
    var age_group_id: Int,
    var class_id: String,
    @SerializedName("day") var day_of_attendance: String = "",
    @SerializedName("attend") var attended: Int = 1,
    var temporary: Int = 0,
    @SerializedName("consecutive_days") var absences: Int = 0
)
