/*
 * Holds one staff absence as three mutable strings: id, reason and date.
 */
package za.org.zalvatro.data.models

data class StaffAbsent(
    var staff_id: String,
    var absent_reason: String,
    var absent_date: String

)
