/*
 * Parses a Fuel response body into a SchoolIncomeSummary by handing the reader to the supplied
 * Gson with the type from IncomePlusSummaryTypeToken.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

import java.io.Reader

import za.org.zalvatro.data.models.SchoolIncomeSummary

class IncomePlusSummaryDeserializable(private val gson: Gson) : ResponseDeserializable<SchoolIncomeSummary> {
    override fun deserialize(reader: Reader): SchoolIncomeSummary? {
        return gson.fromJson(reader, IncomePlusSummaryTypeToken().type)
    }
}
