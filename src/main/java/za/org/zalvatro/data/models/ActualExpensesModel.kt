/*
 * Pairs an actual expense total with its breakdown; both are nullable but default to non-null
 * values.
 */
package za.org.zalvatro.data.models

data class ActualExpensesModel(
    var expense: Float? = 0f,
    var breakdown: ExpenseBreakdownModel? = ExpenseBreakdownModel()
)
