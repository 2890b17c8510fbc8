/*
 * Parses a Fuel response body holding a JSON array into a List of PrepDetails through the injected
 * Gson.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import za.org.zalvatro.data.models.PrepDetails
import java.io.Reader

class GetCurriculumPrepDetailsDeserializer(private val gson: Gson) : ResponseDeserializable<List<PrepDetails>> {
    /**
     * The TypeToken preserves List<PrepDetails>, so each array element is built as PrepDetails.
     */
    override fun deserialize(reader: Reader): List<PrepDetails>? =
            gson.fromJson(reader, object : TypeToken<List<PrepDetails>>() {

            }.type)
}
