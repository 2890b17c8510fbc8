/*
 * Holds one named other expense with its type and an optional amount.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class TargetedOtherExpense(
    var id: Int? = null,
    var name: String,
    var expense_type: String,
    var amount: Int? = null
) : Parcelable
