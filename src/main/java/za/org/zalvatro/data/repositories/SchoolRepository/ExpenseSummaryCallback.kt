/*
 * Binds a SchoolExpenseSummary to a callback, so calling the wrapper with no arguments delivers
 * that summary.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.SchoolExpenseSummary

internal class ExpenseSummaryCallback(
    private val callback: (SchoolExpenseSummary) -> Unit,
    private val data: SchoolExpenseSummary
): () -> Unit {
    override fun invoke() = callback(data)
}
