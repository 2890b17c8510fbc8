/*
 * Pairs a Targets value with its callback, so that invoking this object passes it on.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.Targets

internal class TargetsDelivery(
    private val callback: (Targets) -> Unit,
    private val data: Targets
) : () -> Unit {

    override fun invoke(): Unit {
        callback(data)
    }
}
