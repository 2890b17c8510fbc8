/*
 * Holds a relationship's optional id and its name.
 */
package za.org.zalvatro.data.models

data class LearnerRelationship(
    var id: Int? = null,
    var name: String = ""
) {
    /**
     * Returns only the name, so the object shows as its name when converted to text.
     */
    override fun toString(): String {
        return name
    }
}
