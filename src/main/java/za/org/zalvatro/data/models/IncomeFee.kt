/*
 * Holds one learner's fee record, read from JSON keys through Gson and passed between Android
 * components as a Parcelable.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
data class IncomeFee(
    @SerializedName("id")
    var learner_id: String? = null,
    @SerializedName("first_name")
    var learner_first_name: String = "",
    @SerializedName("last_name")
    var learner_last_name: String = "",
    @SerializedName("start_date")
    var learner_started_on: String = "",
    @SerializedName("enroll_date")
    var learner_enrolled_at: String = "",
    @SerializedName("amount_discounted")
    var fee_discount: Int? = null,
    @SerializedName("amount_received")
    var fee_received: Int? = null,
    @SerializedName("received_on_date")
    var fee_received_on: String = "",
    var is_active: Int = 1,
    var is_temporary: Int = 0,
    var is_graduated: Int = 0,
    var is_special: Int = 0,
    var payment_mode: String = ""
) : Parcelable
