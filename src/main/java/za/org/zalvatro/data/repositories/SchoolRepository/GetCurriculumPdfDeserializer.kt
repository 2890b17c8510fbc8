/*
 * Parses a Fuel response body into a CurriculumPdfResponse, a JSON object rather than raw PDF
 * bytes, using the injected Gson.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import za.org.zalvatro.data.models.CurriculumPdfResponse
import java.io.Reader

class GetCurriculumPdfDeserializer(private val gson: Gson) : ResponseDeserializable<CurriculumPdfResponse> {
    /**
     * Returns null for an empty body; a body that is not valid JSON throws.
     */
    override fun deserialize(reader: Reader): CurriculumPdfResponse? =
            gson.fromJson(reader, object : TypeToken<CurriculumPdfResponse>() {

            }.type)
}
