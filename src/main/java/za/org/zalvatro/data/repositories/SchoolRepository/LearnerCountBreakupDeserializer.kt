/*
 * Lets Fuel read a response body as an AgeGroupCount by passing the reader to the injected Gson
 * with the type from LearnerCountBreakupTypeToken.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader
import za.org.zalvatro.data.models.AgeGroupCount

class LearnerCountBreakupDeserializer(private val gson: Gson): ResponseDeserializable<AgeGroupCount> {
    override fun deserialize(reader: Reader): AgeGroupCount? = gson.fromJson(reader, LearnerCountBreakupTypeToken().type)
}
