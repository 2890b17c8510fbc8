/*
 * Holds one payment record for Gson; the JSON key id fills learner_id, and the other keys match
 * the property names.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

data class PaymentRecords (

    @SerializedName("id") var learner_id: String? = null,
    var fee: Int? = null,
    var amount_discounted: Int? = null,
    var amount_paid: Int? = null,
    var received_on_date: String? = null,
    var fee_visible: Boolean? = null
)
