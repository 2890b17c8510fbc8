/*
 * Groups income and expense summaries in one Parcelable; unlike the detail model, neither part is
 * nullable.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SchoolRevenueSummary(
        var income: SchoolIncomeSummary = SchoolIncomeSummary(),
        var expense: SchoolExpenseSummary = SchoolExpenseSummary()
) : Parcelable
