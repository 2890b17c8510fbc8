/*
 * Carries the targeted fee for one age group, defaulting to zero.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class TargetedShoolFees(
    var age_group_id: Int? = null,
    var age_group: String,
    var targeted_fees: Int? = 0
) : Parcelable
