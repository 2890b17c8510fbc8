/*
 * Gson-mapped expense record; the JSON keys expense_type, amount_paid and date_paid fill the name,
 * amount and date fields.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

data class OtherExpense(
    @SerializedName("expense_type")
    val expense_name:String ?= null,
    @SerializedName("amount_paid")
    var expense_paid: Int ?= null,
    @SerializedName("date_paid")
    var expense_paid_on: String = "",
    var description: String = ""

)
