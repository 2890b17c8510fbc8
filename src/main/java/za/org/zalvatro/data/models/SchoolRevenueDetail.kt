/*
 * Pairs nullable income and expense breakdowns in one Parcelable, so either part may be absent.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SchoolRevenueDetail(
        var income: SchoolRevenueIncome? = null,
        var expenses: SchoolRevenueExpense? = null
) : Parcelable
