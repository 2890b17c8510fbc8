/*
 * Groups a school's fee figures and food percentage with its nested income and expense records, so
 * one Parcelable carries them between Android components.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The integer figures default to 0, unlike the null amounts in SchoolIncomesRevenue. The nested
 * records stay null until set.
 */
@Parcelize
data class SchoolPerformanceRevenue(
        var average_fees: Int? = 0,
        var breakeven_fees: Int? = 0,
        var unrealised_fees: Int? = 0,
        var discount_fees: Int? = 0,
        var fees_in_arrears: Int? = 0,
        var food_percentage: Int? = 0,
        var incomes: SchoolIncomesRevenue? = null,
        var expenses: SchoolexpensesRevenueExpense? = null
) : Parcelable
