/*
 * Identifies a class on one day; equality and hashing compare both fields.
 */
package za.org.zalvatro.data.models

data class LearnerAttendanceKey(
    var class_id: String,
    var day_of_attendance: String = ""
)
