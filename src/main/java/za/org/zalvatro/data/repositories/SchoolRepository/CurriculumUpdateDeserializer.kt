/*
 * Parses a Fuel response body into a CurriculumUpdateResponse using the injected Gson and a type
 * captured by a TypeToken.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import za.org.zalvatro.data.models.CurriculumUpdateResponse
import java.io.Reader

class CurriculumUpdateDeserializer(private val gson: Gson) : ResponseDeserializable<CurriculumUpdateResponse> {
    /**
     * Gson yields null for an empty body, hence the nullable return; malformed JSON throws instead
     * of returning null.
     */
    override fun deserialize(reader: Reader): CurriculumUpdateResponse? =
            gson.fromJson(reader, object : TypeToken<CurriculumUpdateResponse>() {

            }.type)
}
