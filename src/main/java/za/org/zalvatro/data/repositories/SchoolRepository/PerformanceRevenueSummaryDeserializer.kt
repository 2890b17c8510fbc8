/*
 * Lets Fuel parse a performance-revenue response body into SchoolPerformanceRevenue with Gson.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

import java.io.Reader

import za.org.zalvatro.data.models.SchoolPerformanceRevenue

class PerformanceRevenueSummaryDeserializer(private val gson: Gson) : ResponseDeserializable<SchoolPerformanceRevenue> {
    /**
     * The TypeToken subclass supplies the target type; Gson returns null rather than throwing when
     * the body is empty.
     */
    override fun deserialize(reader: Reader) = gson.fromJson<SchoolPerformanceRevenue>(reader, PerformanceRevenueSummaryType().type)
}
