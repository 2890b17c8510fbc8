/*
 * Pairs a learner result with its consumer so delivery can run later as a no-argument function,
 * passing the same captured data on every call.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.SchoolStandarNonStanderLearner

internal class PerformanceFeeSummaryCallback(private val callback: (SchoolStandarNonStanderLearner) -> Unit, private val data: SchoolStandarNonStanderLearner) : () -> Unit {

    override fun invoke() {
        invokeCallback()
    }

    fun invokeCallback() {
        callback(data)
    }
}
