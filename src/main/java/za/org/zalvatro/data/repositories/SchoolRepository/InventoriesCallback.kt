/*
 * Binds a mutable Inventory list to a callback by reference, so changes made to the list before
 * the call are visible to the callback.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.Inventory

internal class InventoriesCallback(
    private val callback: (List<Inventory>) -> Unit,
    private val data: MutableList<Inventory>
): () -> Unit {
    override fun invoke() = callback(data)
}
