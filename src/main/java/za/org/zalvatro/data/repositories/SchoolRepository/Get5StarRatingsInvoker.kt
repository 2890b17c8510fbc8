/*
 * Pairs a RatingMatrix list with its callback; invoke passes that list on, so the call can be
 * queued as a () -> Unit.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.RatingMatrix

internal class Get5StarRatingsInvoker(private val callback: (List<RatingMatrix>) -> Unit,
									private val data: List<RatingMatrix>) : () -> Unit {
	override fun invoke() {
		callback(data)
	}
}
