/*
 * Holds a class's string id, name and description; toString returns the name.
 */
package za.org.zalvatro.data.models

data class ClassInfo(
        var id:String? = null,
        var name: String = "",
        var description: String? = null
) {

    override fun toString(): String {
        return name
    }
}
