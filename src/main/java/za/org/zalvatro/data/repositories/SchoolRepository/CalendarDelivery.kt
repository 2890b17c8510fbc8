/*
 * Pairs a SchoolCalendar with its callback, so that invoking this no-argument function passes the
 * calendar to the callback.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.SchoolCalendar

internal class CalendarDelivery(
    private val callback: (SchoolCalendar) -> Unit,
    private val data: SchoolCalendar
) : () -> Unit {

    override fun invoke(): Unit {
        callback(data)
    }
}
