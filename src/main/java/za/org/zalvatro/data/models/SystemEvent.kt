/*
 * Named system event shown by its name, compared by identity rather than by value.
 */
package za.org.zalvatro.data.models

class SystemEvent (
        var id:Int?=null,
        var name:String="") {
    override fun toString(): String {
        return name
    }

}
