/*
 * Staff relationship record whose toString returns only the name, for display.
 */
package za.org.zalvatro.data.models

data class StaffRelationship(
    var id:Int?=null,
    var name: String="") {

    override fun toString(): String {
        return name
    }

}
