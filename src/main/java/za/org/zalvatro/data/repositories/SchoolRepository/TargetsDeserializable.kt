/*
 * Parses a Fuel response body into Targets by handing the reader to the supplied Gson with
 * TargetsTypeToken's runtime type.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

import java.io.Reader

import za.org.zalvatro.data.models.Targets

class TargetsDeserializable(private val gson: Gson) : ResponseDeserializable<Targets> {
    override fun deserialize(reader: Reader): Targets? {
        return gson.fromJson(reader, TargetsTypeToken().type)
    }
}
