/*
 * Predicate for removeAll that matches calendar events whose non-null id equals the parent's
 * eventId, so events without an id are kept.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.CalendarEvent

internal class DeleteCalendarEventMatcher(private val parent: DeleteCalendarCallback) : (CalendarEvent) -> Boolean {
    override fun invoke(it: CalendarEvent): Boolean {
        return it.id != null && it.id == parent.eventId
    }
}
