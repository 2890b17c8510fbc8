/*
 * Parses a Fuel response body into a SchoolCalendar by passing the stream reader and a TypeToken
 * type to the injected Gson.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import za.org.zalvatro.data.models.SchoolCalendar
import java.io.Reader

class DeleteCalendarDeserializer(private val gson: Gson) : ResponseDeserializable<SchoolCalendar> {
    /**
     * An empty body yields null rather than an error, so callers receive a nullable calendar.
     */
    override fun deserialize(reader: Reader): SchoolCalendar? =
            gson.fromJson(reader, object : TypeToken<SchoolCalendar>() {

            }.type)
}
