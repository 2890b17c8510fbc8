/*
 * Lets Fuel parse a revenue-summary response body into SchoolRevenueSummary with Gson.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

import java.io.Reader

import za.org.zalvatro.data.models.SchoolRevenueSummary

class RevenueSummaryDeserializer(private val gson: Gson) : ResponseDeserializable<SchoolRevenueSummary> {
    /**
     * Malformed JSON makes Gson throw a JsonSyntaxException out of deserialize.
     */
    override fun deserialize(reader: Reader) = gson.fromJson<SchoolRevenueSummary>(reader, RevenueSummaryType().type)
}
