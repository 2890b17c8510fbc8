/*
 * Holds one age group's total percentage in an assessment, made Parcelable by Parcelize so it can
 * travel in a Bundle.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class AssessmentAgeGroupSummary(
    var age_group_id: Int?,
    var age_group_name: String,
    var total_percentage: Int
) : Parcelable
