/*
 * Pairs an expense label with its total amount.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable write and read code.
 */
@Parcelize
data class ExpenseBreakup(
    @SerializedName("expense_type")
    var expense_name: String? = null,
    @SerializedName("total_expenses")
    var expense_amount: Int? = null
) : Parcelable
