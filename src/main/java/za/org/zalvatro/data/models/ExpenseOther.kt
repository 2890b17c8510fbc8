/*
 * Records one non-salary expense payment: its type, amount and payment date.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
data class ExpenseOther(
    @SerializedName("expense_type")
    var expenseTypeName: String? = null,
    var amount_paid: Int? = null,
    @SerializedName("date_paid")
    var amount_paid_on: String = ""
) : Parcelable
