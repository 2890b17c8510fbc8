/*
 * Holds an age group's age range and fees, filled by Gson from the age_group, min_age and max_age
 * keys, and made Parcelable by Parcelize.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
data class AgeGroupInfo(
    var id: Int? = null,
    @SerializedName("age_group")
    var label: String = "",
    @SerializedName("min_age")
    var minAge: Int = 0,
    @SerializedName("max_age")
    var maxAge: Int = 0,
    var fees: Int = 0,
    var renewed_effective_fees: String? = null
) : Parcelable {
    /**
     * Returns the label alone, so turning the object into text shows only its age group name.
     */
    override fun toString(): String {
        return label
    }
}
