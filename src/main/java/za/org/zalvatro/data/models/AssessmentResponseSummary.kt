/*
 * Ties learner and staff ids and names to an overall percentage; ids and names may be null, and
 * the percentage defaults to zero.
 */
package za.org.zalvatro.data.models

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class AssessmentResponseSummary(
        var learner_id: String? = null,
        var learner_name: String? = null,
        var staff_id: String? = null,
        var staff_name: String? = null,
        var total_percentage: Int = 0): Parcelable
