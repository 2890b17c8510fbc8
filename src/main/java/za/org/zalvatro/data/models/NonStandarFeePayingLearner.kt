/*
 * Holds one age group's standard fee, average non-standard rate and learner count, mapped from
 * JSON by Gson.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class NonStandarFeePayingLearner(
    var age_group_id:Int ?= null,
    var age_group : String? = null,
    @SerializedName("standard_age_group_fee")
    var standardFee : Int = 0,
    @SerializedName("non_standard_rate_average")
    var nonStandardFeeAverage : Float ?=0.0f,
    @SerializedName("learner_count")
    var NonStandarLearnerCount : Int = 0
) : Parcelable
