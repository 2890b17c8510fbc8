/*
 * Lets Fuel parse a fee-summary response body with Gson, using the type held by
 * PerformanceFeeSummaryTypeToken.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

import java.io.Reader

class PerformanceFeeSummaryDeserializer(private val gson: Gson) : ResponseDeserializable<Any> {
    /**
     * Declared as Any, so callers must cast the result themselves.
     */
    override fun deserialize(reader: Reader) = gson.fromJson<Any>(reader, PerformanceFeeSummaryTypeToken().type)
}
