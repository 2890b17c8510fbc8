/*
 * Maps a province record whose JSON key "province_name" fills the name property.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

data class Province (
    var id: Int? = null,
    @SerializedName("province_name")
    var name: String = ""
) {
    /**
     * String conversion yields just the name, or an empty string when unset.
     */
    override fun toString(): String {
        return name
    }
}
