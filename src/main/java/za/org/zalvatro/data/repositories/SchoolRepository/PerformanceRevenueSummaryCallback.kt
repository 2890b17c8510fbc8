/*
 * Holds a revenue result and its consumer so delivery can run later as a no-argument function;
 * invoke and invokeCallback deliver identically.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.SchoolPerformanceRevenue

internal class PerformanceRevenueSummaryCallback(private val callback: (SchoolPerformanceRevenue) -> Unit, private val data: SchoolPerformanceRevenue) : () -> Unit {

    override fun invoke() {
        invokeCallback()
    }

    fun invokeCallback() {
        callback(data)
    }
}
