/*
 * Holds actual and targeted school fees for an age group; both amounts default to zero.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class ActualSchoolFees(
    var id: Int? = null,
    var age_group: String,
    var actual_fees: Int? = 0,
    var targeted_fees: Int? = 0
) : Parcelable
