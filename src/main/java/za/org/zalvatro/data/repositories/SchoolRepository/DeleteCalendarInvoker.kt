/*
 * Binds a SchoolCalendar to a callback so that delivering it can run later as a plain no-argument
 * function.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.SchoolCalendar

internal class DeleteCalendarInvoker(private val callback: (SchoolCalendar) -> Unit,
									private val data: SchoolCalendar) : () -> Unit {
	override fun invoke() {
		callback(data)
	}
}
