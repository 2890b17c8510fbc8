/*
 * Holds one assessment answer with its development area, question, response, comment and marks;
 * the JSON keys development_area and response_comment map onto differently named properties
 * through SerializedName.
 */
package za.org.zalvatro.data.models

import android.annotation.SuppressLint
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class AssessmentResponse(
        var development_area_id: Int = 0,
        @SerializedName(value = "development_area")
        var development_area_name: String = "",
        var learner_id: String? = null,
        var staff_id: String? = null,
        var question_id: Int = 0,
        var question_text: String = "",
        var response: String = "",
        @SerializedName(value = "response_comment")
        var comment: String = "",
        var marks: Int = 0,
        var created_at: String?=null,
        var answer_type: String = ""):Parcelable
