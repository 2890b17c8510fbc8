/*
 * Holds one development area and, when known, the template it belongs to.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Gson maps the development_area JSON key onto development_area_name; both template fields stay
 * null until set.
 */
@Parcelize
data class AssessmentArea(
    var development_area_id: Int = 0,
    @SerializedName("development_area")
    var development_area_name: String = "",
    var template_id: Int?=null,
    var template_name:String?=null
) : Parcelable
