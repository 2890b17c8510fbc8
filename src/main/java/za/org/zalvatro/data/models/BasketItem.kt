/*
 * Plain basket entry of id, item code and name, each nullable.
 */
package za.org.zalvatro.data.models

data class BasketItem(
        var id:Int? = null,
        var itemCode: String? = null,
        var name: String? = null)
