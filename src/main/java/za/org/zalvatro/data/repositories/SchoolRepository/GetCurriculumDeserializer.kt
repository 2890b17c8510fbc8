/*
 * Parses a Fuel response body holding a JSON array into a List of CurriculumInfo through the
 * injected Gson.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import za.org.zalvatro.data.models.CurriculumInfo
import java.io.Reader

class GetCurriculumDeserializer(private val gson: Gson) : ResponseDeserializable<List<CurriculumInfo>> {
    /**
     * Without the TypeToken subclass the element type would be erased and the items would not be
     * built as CurriculumInfo.
     */
    override fun deserialize(reader: Reader): List<CurriculumInfo>? =
            gson.fromJson(reader, object : TypeToken<List<CurriculumInfo>>() {

            }.type)
}
