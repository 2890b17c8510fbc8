/*
 * Binds a YTDIncome list to its consumer so delivery can run later as a no-argument function.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.YTDIncome

internal class PerformanceYTDSummaryCallback(private val callback: (List<YTDIncome>) -> Unit, private val data: List<YTDIncome>) : () -> Unit {

    override fun invoke() {
        invokeCallback()
    }

    fun invokeCallback() {
        callback(data)
    }
}
