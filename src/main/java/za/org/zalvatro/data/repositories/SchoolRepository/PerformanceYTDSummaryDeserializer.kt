/*
 * Lets Fuel parse a response body into a YTDIncome list with Gson.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

import java.io.Reader

import za.org.zalvatro.data.models.YTDIncome

class PerformanceYTDSummaryDeserializer(private val gson: Gson) : ResponseDeserializable<List<YTDIncome>> {
    /**
     * The token keeps the List element type, which a plain class reference would lose to erasure.
     */
    override fun deserialize(reader: Reader) = gson.fromJson<List<YTDIncome>>(reader, PerformanceYTDSummaryType().type)
}
