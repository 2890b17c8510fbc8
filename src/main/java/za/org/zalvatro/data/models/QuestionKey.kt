/*
 * Pairs an id and name, both required at construction since neither has a default.
 */
package za.org.zalvatro.data.models

data class QuestionKey (
    var id: Int,
    var name: String
) {
    override fun toString(): String {
        return "QuestionKey(id=$id, name=$name)"
    }
}
