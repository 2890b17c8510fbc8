/*
 * Adds a salary batch to staff_salary, recomputes the actual total, saves the summary for that
 * year, then reports it through the parent's onResult.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.SchoolExpenseSummary

internal class RecordExpenseSalarySummaryCallback(
    private val parent: RecordExpenseSalaryStaffCallback,
    private val year: Int
) : (SchoolExpenseSummary?) -> Unit {
    override fun invoke(s1: SchoolExpenseSummary?) {
        // Each salary_paid is truncated on its own; for example, 1500.75 and 200.5 add 1700.
        s1?.actual?.breakup?.staff_salary =
            (s1?.actual?.breakup?.staff_salary ?: 0) + parent.expenses.sumOf { it.salary_paid?.toInt() ?: 0 }
        s1?.actual?.amount =
            (s1?.actual?.breakup?.staff_salary?.toFloat() ?: 0f) + (s1?.actual?.breakup?.other_expenses?.sumOf { it.expense_amount ?: 0 } ?: 0)

        parent.offline.getExpenseSummarySet(s1, parent.schoolId, year) { parent.onResult(s1) }
    }
}
