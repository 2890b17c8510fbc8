/*
 * Per-source income shares; each is null by default, so an absent source differs from zero.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SchoolIncomeBreakup(
    var learner_fee: Float? = null,
    var subsidy: Float? = null,
    var other: Float? = null
) : Parcelable
