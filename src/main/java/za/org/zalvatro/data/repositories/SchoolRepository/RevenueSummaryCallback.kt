/*
 * Binds a revenue summary to its consumer so delivery can run later as a no-argument function.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.SchoolRevenueSummary

internal class RevenueSummaryCallback(private val callback: (SchoolRevenueSummary) -> Unit, private val data: SchoolRevenueSummary) : () -> Unit {

    override fun invoke() {
        invokeCallback()
    }

    fun invokeCallback() {
        callback(data)
    }
}
