/*
 * Removes entries with the given id from a school calendar's events and holidays, saves the
 * calendar offline, then hands the edited calendar to onResult.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.SchoolCalendar

//Delete calendar callback classes
internal class DeleteCalendarCallback(
    internal val offline: SchoolRepositoryOffline,
    internal val eventId: Int,
    internal val schoolId: Int,
    internal val onResult: (SchoolCalendar?) -> Unit
) : (SchoolCalendar?) -> Unit {
    override fun invoke(calendar: SchoolCalendar?) {
        calendar?.events?.removeAll(DeleteCalendarEventMatcher(this))
        calendar?.holidays?.removeAll(DeleteCalendarHolidayMatcher(this))
        // A null calendar is passed to the save call as well.
        offline.getCalendarSet(calendar, schoolId, DeleteCalendarDone(this, calendar))
    }
}
