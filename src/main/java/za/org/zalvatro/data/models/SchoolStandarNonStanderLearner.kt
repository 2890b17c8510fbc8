/*
 * Parcelable summary of a school's fee-paying learner counts and totals, with separate breakdowns
 * for standard and non-standard fee learners.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
data class SchoolStandarNonStanderLearner(
    var non_fee_paying_learner_count:Int? = 0,
    var average_non_standard_rate: Float? = 0F,
    var standard_fee_paying: Int? = 0,
    var actual_learner_count: Int? = 0,
    var total_discount: Int? = 0,
    var unrealized_fees: Int? = 0,
    @SerializedName("standard_fee_learner_breakdown") var StandarFeePayingLearners: List<StandarFeePayingLearner> = mutableListOf<StandarFeePayingLearner>(),
    @SerializedName("non_standard_fee_learner_breakdown") var nonStandarFeePayingLearners: List<NonStandarFeePayingLearner> = mutableListOf<NonStandarFeePayingLearner>()
) : Parcelable
