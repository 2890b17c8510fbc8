/*
 * Describes a staff position and its contracted salary.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

data class StaffPosition(
    var id: Int? = null,
    var name: String = "",
    @SerializedName("contracted_salary")
    var salary : Int =0
){
    /**
     * Returns only the name, replacing the full data-class text form.
     */
    override fun toString(): String {
        return name
    }
}
