/*
 * A stock item model filled by Gson from JSON, where several properties take JSON keys that differ
 * from their names.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

data class Inventory(
        @SerializedName("item_code")
        var code: String = "",
        var item: String = "",
        var category: String = "",
        @SerializedName("unit_price")
        var price: Float? = null,
        @SerializedName("remaining_quantity")
        var rem_quantity: Int? = null,
        @SerializedName("delivered_quantity")
        var delivered: Int? = null,
        @SerializedName("id")
        var item_id: Int? = null,
        var quantity_edited: Int? = null
) {

    /**
     * Returns only the item name, so any display that relies on toString shows the name alone.
     */
    override fun toString(): String {
        return item
    }

}
