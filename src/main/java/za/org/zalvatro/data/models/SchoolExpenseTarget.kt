/*
 * Holds a target amount, zero by default, with its breakdown; Gson maps these from the JSON keys
 * "target" and "breakdown" rather than the property names.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SchoolExpenseTarget(
    @SerializedName("target")
    var amount: Float = 0f,
    @SerializedName("breakdown")
    var breakup: SchoolExpenseBreakup = SchoolExpenseBreakup()
) : Parcelable {

}
