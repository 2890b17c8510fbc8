/*
 * Records one salary payment to a staff member with name, status flags, amount and payment date.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
data class ExpenseSalary(
    var staff_id: String? = null,
    @SerializedName("first_name")
    var staff_first_name: String = "",
    @SerializedName("last_name")
    var staff_last_name: String = "",
    var is_active: Int = 1,
    var is_confirmed: Int = 1,
    var amount_paid: Int? = null,
    @SerializedName("date_paid")
    var amount_paid_on: String = ""
) : Parcelable
