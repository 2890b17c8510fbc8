/*
 * Holds one staff member's salary record parsed by Gson; annotated properties read from
 * differently named JSON keys, so first_name fills staff_first_name.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

data class SchoolExpense (
    var staff_id: String? = null,
    @SerializedName("first_name") var staff_first_name: String = "",
    @SerializedName("last_name") var staff_last_name: String = "",
    @SerializedName("position_id") var staff_position_id: Int? = null,
    @SerializedName("contracted_salary") var total_salary: Int? = null,
    @SerializedName("start_date") var staff_started_on: String = "",
    @SerializedName("amount_paid") var salary_paid: Float? = null,
    @SerializedName("date_paid") var salary_paid_on: String = "",
    @SerializedName("amount_due") var salary_due: Float? = null,
    var is_active: Int = 1,
    var is_confirmed: Int = 1,
    var is_temporary: Int = 0
)
