/*
 * Records a staff member leaving, with reason id, comment and leaving date as strings.
 */
package za.org.zalvatro.data.models

data class StaffLeft(var staff_id: String, var reason_id : String, var comment : String, var leaving_date : String) {
}
