/*
 * Describes one assessment question within a development area, with its text and answer type.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Gson fills development_area_name from the development_area key; age_group_id may stay null.
 */
@Parcelize
data class AssessmentQuestion(
    var age_group_id: Int?=null,
    var development_area_id: Int = 0,
    @SerializedName("development_area")
    var development_area_name: String = "",
    var question_id: Int = 0,
    var question_text: String = "",
    var answer_type: String = ""
) : Parcelable
