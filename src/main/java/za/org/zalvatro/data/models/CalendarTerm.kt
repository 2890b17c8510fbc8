/*
 * Models one calendar term with its start and end dates kept as strings, and Gson maps the JSON
 * keys onto these fields.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable read and write code from the constructor properties.
 */
@Parcelize
data class CalendarTerm(
    var id: Int? = null,
    @SerializedName("name")
    var term: String = "",
    @SerializedName("start_date")
    var termStart: String = "",
    @SerializedName("end_date")
    var termEnd: String = "",
    var is_editable: Int = 1,
    var is_full_day: Int = 0,
    @SerializedName("school_id")
    var schoolId: Int? = null,
    @SerializedName("region_id")
    var regionId: Int? = null
): Parcelable
