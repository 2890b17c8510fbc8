/*
 * Holds a SchoolExpenseSummary and a callback, and delivers the summary to that callback whenever
 * this object is invoked as `() -> Unit`.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.SchoolExpenseSummary

internal class ExpenseSalaryDelivery(
    private val callback: (SchoolExpenseSummary) -> Unit,
    private val data: SchoolExpenseSummary
) : () -> Unit {

    override fun invoke(): Unit {
        callback(data)
    }
}
