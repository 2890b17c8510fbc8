/*
 * Salary record whose ids start null and contracted_salary starts at 0.
 */
package za.org.zalvatro.data

data class Salaries(
    var id : Int? = null,
    var position_id : Int? = null,
    var contracted_salary : Int? = 0

)
