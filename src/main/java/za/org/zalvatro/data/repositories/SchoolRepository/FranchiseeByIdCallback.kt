package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.Franchisee

/**
 * Fits a (Franchisee) -> Unit slot while always delivering the captured franchisee.
 */
internal class FranchiseeByIdCallback(
    private val callback: (Franchisee) -> Unit,
    private val data: Franchisee
) : (Franchisee) -> Unit {
    // The argument is ignored; the captured franchisee is passed on instead.
    override fun invoke(it: Franchisee) = callback(data)
}
