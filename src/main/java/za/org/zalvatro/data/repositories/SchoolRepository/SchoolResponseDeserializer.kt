/*
 * Lets Fuel parse a response body into a School by passing the reader to the injected Gson with
 * SchoolTypeToken's type.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader
import za.org.zalvatro.data.models.School

class SchoolResponseDeserializer(private val gson: Gson): ResponseDeserializable<School> {
    override fun deserialize(reader: Reader): School? = gson.fromJson(reader, SchoolTypeToken().type)
}
