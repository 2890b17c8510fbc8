/*
 * Runs after the expense summary save and passes the updated summary, possibly null, to the parent
 * callback's onResult.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.SchoolExpenseSummary

internal class RecordExpensePlusDone(
    private val parent: RecordExpensePlusSummaryCallback,
    private val summary: SchoolExpenseSummary?
) : () -> Unit {
    override fun invoke() {
        parent.onResult(summary)
    }
}
