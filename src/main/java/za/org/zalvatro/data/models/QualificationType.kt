/*
 * Holds a named qualification type with four integer is_ flags, each defaulting to 0.
 */
package za.org.zalvatro.data.models

data class QualificationType (
    var id: Int? = null,
    var name: String = "",
    var title: String = "",
    var is_franchisee: Int = 0,
    var is_teacher: Int = 0,
    var is_principal: Int = 0,
    var is_other_staff: Int = 0
) {
    /**
     * String form is the name alone, empty by default.
     */
    override fun toString(): String {
        return name
    }
}
