/*
 * Parses a Fuel response body into a SchoolCalendar by handing the reader to the supplied Gson
 * along with CalendarTypeToken's runtime type.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

import java.io.Reader

import za.org.zalvatro.data.models.SchoolCalendar

class CalendarDeserializable(private val gson: Gson) : ResponseDeserializable<SchoolCalendar> {
    override fun deserialize(reader: Reader): SchoolCalendar? {
        return gson.fromJson(reader, CalendarTypeToken().type)
    }
}
