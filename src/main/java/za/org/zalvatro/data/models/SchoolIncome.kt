/*
 * Holds one learner's fee record as read from or written to JSON with Gson. Annotated properties
 * map to differently named JSON keys (for example "monthly_fee" fills total_fees), while the
 * others use their own names as keys.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor. Text fields
 * start empty, amounts and ids start null, and the is_ flags are integers, with is_active starting
 * at 1 and the rest at 0.
 */
data class SchoolIncome(
    var learner_id: String? = null,

    @SerializedName("first_name")
    var learner_first_name: String = "",
    @SerializedName("last_name")
    var learner_last_name: String = "",
    @SerializedName("enroll_date")
    var learner_enrolled_at: String = "",

    @SerializedName("start_date")
    var learner_started_on: String = "",

    @SerializedName("monthly_fee")
    var total_fees: Int? = null,

    @SerializedName("paid_amount")
    var fee_paid: Int? = null,

    @SerializedName("amount_discounted")
    var fee_discount: Int? = null,

    @SerializedName("amount_due")
    var fee_due: Int? = null,

    @SerializedName("amount_received")
    var fee_received: Int? = null,

    @SerializedName("received_on_date")
    var fee_received_on: String = "",

    var is_active: Int = 1,
    var is_temporary: Int = 0,
    var is_confirmed: Int = 0,
    var is_graduated: Int = 0,
    var is_special: Int = 0,

    var payment_mode: String = "",

    var school: School? = null,
    var school_id: Int? = null,

    var  age_group_info: AgeGroupInfo? = null,
    var age_group_id: Int? = null,

    var class_info: ClassInfo? = null,
    var class_id: String? = null,
)
