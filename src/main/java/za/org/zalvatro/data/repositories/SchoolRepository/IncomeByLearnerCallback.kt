/*
 * Binds a list of SchoolIncome records to a callback, so calling the wrapper with no arguments
 * delivers that list.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.SchoolIncome

internal class IncomeByLearnerCallback(
    private val callback: (List<SchoolIncome>) -> Unit,
    private val data: List<SchoolIncome>
): () -> Unit {
    override fun invoke() = callback(data)
}
