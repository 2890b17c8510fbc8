/*
 * A parcelable record of other income, whose JSON keys are mapped onto its properties by Gson.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Only amount_discount and amount_received_on read JSON keys that differ from their property
 * names.
 */
@Parcelize
data class IncomeOther(
    var amount_received: Int? = null,

    @SerializedName("discounted_amount")
    var amount_discount: Int? = null,

    @SerializedName("received_on_date")
    var amount_received_on: String = "",
    var source: String? = null
) : Parcelable
