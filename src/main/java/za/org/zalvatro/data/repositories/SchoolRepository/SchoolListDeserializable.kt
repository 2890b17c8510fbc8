/*
 * Parses a Fuel response body into a list of School through the supplied Gson, using
 * SchoolListTypeToken so the element type survives.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

import java.io.Reader

import za.org.zalvatro.data.models.School

class SchoolListDeserializable(private val gson: Gson) : ResponseDeserializable<List<School>> {
    override fun deserialize(reader: Reader): List<School>? {
        return gson.fromJson(reader, SchoolListTypeToken().type)
    }
}
