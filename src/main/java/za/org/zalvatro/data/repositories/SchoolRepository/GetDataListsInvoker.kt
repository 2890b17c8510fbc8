/*
 * Binds a DataLists value to a callback so that delivering it can be scheduled as a no-argument
 * function.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.DataLists

internal class GetDataListsInvoker(private val callback: (DataLists) -> Unit,
									private val data: DataLists) : () -> Unit {
	override fun invoke() {
		callback(data)
	}
}
