/*
 * Parcelable per-staff counts of attempted and total questions.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * Defaults permit a no-argument instance with a null id and zero counts.
 */
@Parcelize
data class StaffAssessment (
    var  staff_id: String? = null,
    var  staff_name: String = "",
    var  total_attempted: Int = 0,
    var  total_questions: Int = 0

) : Parcelable
