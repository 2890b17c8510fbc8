/*
 * Pairs actual and target income, each defaulting to a zero amount with an empty breakdown.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SchoolIncomeSummary(
    var actual: SchoolIncomeActual = SchoolIncomeActual(),
    var target: SchoolIncomeTarget = SchoolIncomeTarget()
) : Parcelable
