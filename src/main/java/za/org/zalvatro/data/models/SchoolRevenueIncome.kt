/*
 * Holds a school's fee, subsidy and other income lists, which Gson fills from the JSON keys
 * "Fees", "Subsidy" and "Other".
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SchoolRevenueIncome(
        @SerializedName("Fees")
        var fees: List<IncomeFee> = listOf(),
        @SerializedName("Subsidy")
        var subsidy: List<IncomeOther> = listOf(),
        @SerializedName("Other")
        var other: List<IncomeOther> = listOf()
) : Parcelable
