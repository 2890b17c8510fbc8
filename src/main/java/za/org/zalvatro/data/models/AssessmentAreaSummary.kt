/*
 * Pairs a development area with a whole-number total percentage; every field must be given.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class AssessmentAreaSummary(
    var development_area_id: Int,
    var development_area_name: String,
    var total_percentage:Int
) : Parcelable
