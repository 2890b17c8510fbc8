/*
 * Holds an optional id and a name, whose string form is the name alone.
 */
package za.org.zalvatro.data.models

data class RaceType (
        var id: Int? = null,
        var name: String = ""
) {
    override fun toString(): String {
        return name
    }
}
