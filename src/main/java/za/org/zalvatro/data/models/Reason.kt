/*
 * Pairs a reason text with optional ids; its string form is the text alone.
 */
package za.org.zalvatro.data.models

data class Reason (

    var id: Int? = null,
    var reason: String = "",
    var school_id: Int? = null

) {
    override fun toString(): String {
        return reason
    }
}
