/*
 * Merges a batch of other expenses into a school's yearly expense summary by name, recomputes the
 * actual total, saves the summary offline, and reports it to onResult once the save completes.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.ExpenseBreakup
import za.org.zalvatro.data.models.OtherExpense
import za.org.zalvatro.data.models.SchoolExpenseSummary

// Record Expense summary Callback classes
internal class RecordExpensePlusSummaryCallback(
    internal val offline: SchoolRepositoryOffline,
    internal val expenses: List<OtherExpense>,
    internal val schoolId: Int,
    internal val year: Int,
    internal val onResult: (SchoolExpenseSummary?) -> Unit
) : (SchoolExpenseSummary?) -> Unit {
    override fun invoke(summary: SchoolExpenseSummary?) {
        expenses.forEach { expense ->
            // Try to get existing other expense for the category
            val oexpense = summary?.actual?.breakup?.other_expenses?.find { it.expense_name == expense.expense_name   }
                if (oexpense != null) {
                    // A null stored amount or paid amount counts as 0; for example, a stored 200
                    // plus a paid 50 gives 250.
                    oexpense.expense_amount = (oexpense.expense_amount ?: 0) + (expense.expense_paid ?: 0)
                } else {
                    // If the summary, actual or breakup list is null, this does nothing, and the
                    // save below receives null.
                    summary?.actual?.breakup?.other_expenses?.add(
                        ExpenseBreakup(
                            expense.expense_name,
                            expense.expense_paid
                        )
                    )
                }
        }
        // The actual total is recomputed from staff salary plus all other expenses.
        summary?.actual?.amount = (summary?.actual?.breakup?.staff_salary?.toFloat() ?: 0f) + (summary?.actual?.breakup?.other_expenses?.sumOf { it.expense_amount ?: 0 } ?: 0)
        offline.getExpenseSummarySet(summary, schoolId, year, RecordExpensePlusDone(this, summary))
    }
}
