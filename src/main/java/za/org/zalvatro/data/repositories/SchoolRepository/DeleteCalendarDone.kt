/*
 * Runs after a calendar save and passes the edited calendar, possibly null, to the delete
 * callback's onResult.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.SchoolCalendar

internal class DeleteCalendarDone(
    private val parent: DeleteCalendarCallback,
    private val calendar: SchoolCalendar?
) : () -> Unit {
    override fun invoke() {
        parent.onResult(calendar)
    }
}
