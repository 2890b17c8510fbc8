/*
 * Records one paid expense by type, amount and date, where only date_paid must be supplied.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class ActualOtherExpense(
    var id: Int? = null,
    var expense_type_id: Int? = null,
    var amount_paid: Int? = null,
    var date_paid: String
) : Parcelable
