/*
 * Holds a staff salary figure plus a growable list of other expenses.
 */
package za.org.zalvatro.data.models

data class ExpenseBreakdownModel(
    var staff_salary: Int? = 0,
    var other_expenses: MutableList<OtherExpenseModel> = arrayListOf()
)
