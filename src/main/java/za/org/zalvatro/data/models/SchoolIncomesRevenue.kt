/*
 * Holds a school's actual and targeted subsidy, other income and fee entries in one parcelable
 * record.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize writes the Parcel code from these constructor properties. Unset amounts stay null, and
 * fee lists start empty rather than null.
 */
@Parcelize
data class SchoolIncomesRevenue(
        var actual_subsidy: Int? = null,
        var actual_other_income: Int? = null,
        var targeted_subsidy: Int? = null,
        var targeted_other: Int? = null,
        var actual_school_fees: List<ActualSchoolFees> = ArrayList(),
        var targeted_school_fees: List<TargetedShoolFees> = ArrayList()
): Parcelable
