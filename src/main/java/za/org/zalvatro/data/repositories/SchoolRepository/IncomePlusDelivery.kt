/*
 * Holds a SchoolIncomeSummary and a callback, and delivers the summary to that callback whenever
 * this object is invoked as `() -> Unit`.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.SchoolIncomeSummary

internal class IncomePlusDelivery(
    private val callback: (SchoolIncomeSummary) -> Unit,
    private val data: SchoolIncomeSummary
) : () -> Unit {

    override fun invoke(): Unit {
        callback(data)
    }
}
