/*
 * Expense type with its total, which defaults to 0 yet may be null.
 */
package za.org.zalvatro.data.models

data class OtherExpenseModel(
    var expense_type: String? = null,
    var total_expenses: Int ?= 0
)
