/*
 * Employee type whose string form is only its name, empty by default.
 */
package za.org.zalvatro.data.models

data class EmployeeType(var id: Int? = null, var name: String = "") {
    override fun toString(): String {
        return name
    }
}
