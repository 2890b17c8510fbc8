/*
 * Binds a revenue detail result to its consumer so delivery can run later as a no-argument
 * function.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.SchoolRevenueDetail

internal class RevenueDetailCallback(private val callback: (SchoolRevenueDetail) -> Unit, private val data: SchoolRevenueDetail) : () -> Unit {

    override fun invoke() {
        invokeCallback()
    }

    fun invokeCallback() {
        callback(data)
    }
}
