/*
 * Holds a SchoolCalendar and its callback, and hands one to the other when run as a no-argument
 * function.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.SchoolCalendar

internal class GetCalendarInvoker(private val callback: (SchoolCalendar) -> Unit,
									private val data: SchoolCalendar) : () -> Unit {
	override fun invoke() {
		callback(data)
	}
}
