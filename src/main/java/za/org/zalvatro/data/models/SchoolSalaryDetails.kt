/*
 * Plain mutable record tying a position and contracted salary to a school.
 */
package za.org.zalvatro.data.models

data class SchoolSalaryDetails(
    var id:Int? = null,
    var position_id:String? = null,
    var contracted_salary:Int? = null,
    var school_id:Int? = null
)
