/*
 * Target income total (JSON key "target") with its per-source breakdown (key "breakdown"); same
 * shape and defaults as the actual-income model.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SchoolIncomeTarget(
    @SerializedName("target")
    var amount: Float = 0.0f,
    @SerializedName("breakdown")
    var breakup: SchoolIncomeBreakup = SchoolIncomeBreakup()
) : Parcelable
