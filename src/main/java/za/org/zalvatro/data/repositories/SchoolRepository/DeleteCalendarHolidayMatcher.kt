/*
 * Predicate for removeAll on the holidays list that matches entries whose non-null id equals the
 * parent's eventId, so entries with a null id are never removed.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.CalendarEvent

internal class DeleteCalendarHolidayMatcher(private val parent: DeleteCalendarCallback) : (CalendarEvent) -> Boolean {
    override fun invoke(it: CalendarEvent): Boolean {
        return it.id != null && it.id == parent.eventId
    }
}
