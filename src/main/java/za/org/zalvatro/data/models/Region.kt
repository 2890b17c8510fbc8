/*
 * Mutable pair of an optional id and a name.
 */
package za.org.zalvatro.data.models

data class Region(
    var id : Int? = null,
    var name: String = ""

){

    /**
     * String rendering shows only the name and hides the id.
     */
    override fun toString(): String {
        return name
    }
}
