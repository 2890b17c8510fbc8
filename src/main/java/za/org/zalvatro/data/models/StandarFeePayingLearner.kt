/*
 * Gson maps the snake_case JSON keys onto these properties to summarise one age group's standard
 * fee, average rate and learner count.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable code, so instances can travel between Android components.
 */
@Parcelize
data class StandarFeePayingLearner(
        var age_group_id:Int?=null,
        var age_group:String?=null,
        @SerializedName("standard_age_group_fee")
        var StandardFee:String?=null,
        @SerializedName("standard_rate_average")
        var StandardFeeAverage:String?=null,
        @SerializedName("learner_count")
        var StandarLearnerCount:Int=0):Parcelable {
}
