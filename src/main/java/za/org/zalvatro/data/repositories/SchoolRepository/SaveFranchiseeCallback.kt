package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.Franchisee

// Hands the submitted franchisee, not the received one, to the callback.
internal class SaveFranchiseeCallback(private val callback: (Franchisee) -> Unit, private val data: Franchisee): (Franchisee) -> Unit {
    /**
     * The parsed argument only signals completion; its contents never reach callback.
     */
    override fun invoke(it: Franchisee) = callback(data)
}
