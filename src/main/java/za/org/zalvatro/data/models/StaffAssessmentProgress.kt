/*
 * Parcelable bundle of two StaffAssessment lists plus one question total.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * Each StaffAssessment element is itself Parcelable, so both lists can be written to a Parcel.
 */
@Parcelize
data class StaffAssessmentProgress (
    var staffs_filtered: List<StaffAssessment>  = emptyList(),
    var staffs_assessed: List<StaffAssessment>  = emptyList(),
    var total_questions: Int  = 0
) : Parcelable
