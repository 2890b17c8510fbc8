/*
 * Holds one rating record read from JSON by Gson, where each SerializedName key maps a JSON field
 * onto a differently named property, and which can be passed between Android components as a
 * Parcelable.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcel code from the constructor properties, so nested SchoolStaff and
 * DevelopmentArea must be parcelable too; id and score have no annotation, so Gson matches them by
 * property name.
 */
@Parcelize
data class RatingMatrix(
    var id: Int,
    @SerializedName("performance_metric_id")
    var matrixId: Int,
    @SerializedName("measure")
    var matrix: String = "",
    @SerializedName("description")
    var matrixDescription: String = "",
    @SerializedName("parent_id")
    var parentNodeId: Int? = null,
    @SerializedName("sequence_id")
    var sequenceId: Int? = null,
    var score: String,
    @SerializedName("score_details")
    var info: String? = null,
    @SerializedName("school_id")
    var schoolId: Int? = null,
    @SerializedName("school_staff")
    var schoolStaff: SchoolStaff? = null,
    @SerializedName("development_area")
    var developmentArea: DevelopmentArea? = null,
    @SerializedName("for_date")
    var date: String? = null,
    @SerializedName("purpose")
    var event: String? = null,
    @SerializedName("status")
    var eventStatus: String? = null,
    @SerializedName("star_value")
    var star_value: String? = null,
    @SerializedName("metric_details")
    var metricDetails: String? = null
) : Parcelable
