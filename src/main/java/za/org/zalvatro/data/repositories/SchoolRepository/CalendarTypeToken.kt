/*
 * Captures the SchoolCalendar type at runtime so Gson can build it.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.google.gson.reflect.TypeToken

import za.org.zalvatro.data.models.SchoolCalendar

class CalendarTypeToken : TypeToken<SchoolCalendar>()
