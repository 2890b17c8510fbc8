/*
 * Holds a callback together with a list of untyped values, so calling it later with no arguments
 * passes that list on.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

internal class ExpenseByStaffCallback(
    private val callback: (List<@JvmSuppressWildcards Any>) -> Unit,
    private val data: MutableList<Any>
): () -> Unit {
    override fun invoke() = callback(data)
}
