/*
 * Holds rating figures as strings: school capacity, March to May enrolment counts and their mean,
 * per-month and overall metric values, and a score. Only the date may be null.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable code, so an instance can be put into an Intent or Bundle.
 */
@Parcelize
data class RatingMatrixForMonth(
    var school_capacity:String,
    var year_for_calculation:String,
    var enrolled_learners_count_up_to_march:String,
    var enrolled_learners_count_up_to_april:String,
    var enrolled_learners_count_up_to_may:String,
    var mean_enrolled_learners:String,
    var mean_capacity_percent_value:String,
    var march_metric_value:String,
    var april_metric_value:String,
    var may_metric_value:String,
    var metric_value:String,
    var score:String,
    var date:String? = null,

    ): Parcelable
