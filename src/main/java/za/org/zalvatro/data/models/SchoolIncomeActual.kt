/*
 * Actual income total (JSON key "income") with its per-source breakdown (key "breakdown");
 * defaults are zero and an empty breakdown.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SchoolIncomeActual(
    @SerializedName("income")
    var amount: Float = 0.0f,

    @SerializedName("breakdown")
    var breakup: SchoolIncomeBreakup = SchoolIncomeBreakup()
) : Parcelable
