/*
 * Binds a SchoolIncomeSummary to a callback, so calling the wrapper with no arguments delivers
 * that summary.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.SchoolIncomeSummary

internal class IncomeSummaryCallback(
    private val callback: (SchoolIncomeSummary) -> Unit,
    private val data: SchoolIncomeSummary
): () -> Unit {
    override fun invoke() = callback(data)
}
