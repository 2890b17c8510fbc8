/*
 * Lets Fuel parse a response body into a list of RegistrationChecklist entries with Gson.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

import java.io.Reader

import za.org.zalvatro.data.models.RegistrationChecklist

class RegistrationChecklistDeserializer(private val gson: Gson) : ResponseDeserializable<List<RegistrationChecklist>> {
    /**
     * A fresh token on each call supplies the full generic list type to Gson.
     */
    override fun deserialize(reader: Reader) = gson.fromJson<List<RegistrationChecklist>>(reader, RegistrationChecklistType().type)
}
