/*
 * Pairs a city id with a name, which toString returns alone.
 */
package za.org.zalvatro.data.models

data class City(
        var id: Int? = null,
        var name: String = "") {

    override fun toString(): String {
        return name
    }
}
