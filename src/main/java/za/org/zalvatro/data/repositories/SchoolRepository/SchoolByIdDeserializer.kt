/*
 * Lets Fuel parse a single-school response body into School with Gson, using the type from
 * SchoolByIdType; an empty body yields null.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

import java.io.Reader

import za.org.zalvatro.data.models.School

class SchoolByIdDeserializer(private val gson: Gson) : ResponseDeserializable<School> {
    override fun deserialize(reader: Reader) = gson.fromJson<School>(reader, SchoolByIdType().type)
}
