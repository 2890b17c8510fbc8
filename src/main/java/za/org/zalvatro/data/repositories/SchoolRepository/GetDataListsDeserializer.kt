/*
 * Parses a Fuel response body into a DataLists object with the injected Gson, its type captured by
 * a TypeToken.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import za.org.zalvatro.data.DataLists
import java.io.Reader

class GetDataListsDeserializer(private val gson: Gson) : ResponseDeserializable<DataLists> {
    /**
     * Empty input yields null, which callers of this deserializer must handle.
     */
    override fun deserialize(reader: Reader): DataLists? =
            gson.fromJson(reader, object : TypeToken<DataLists>() {

            }.type)
}
