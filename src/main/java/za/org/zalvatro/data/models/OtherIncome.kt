/*
 * Holds one income record that Gson maps to JSON under the keys named in SerializedName.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

/**
 * The unannotated source property keeps its own name as its JSON key.
 */
data class OtherIncome  (
    @SerializedName("income_type") val income_name: String? = null,
    @SerializedName("amount_received") var income_received: Int? = null,
    @SerializedName("received_on_date") var income_received_on: String = "",
    var source: String="",
    @SerializedName("descriptions") var description: String=""

)
