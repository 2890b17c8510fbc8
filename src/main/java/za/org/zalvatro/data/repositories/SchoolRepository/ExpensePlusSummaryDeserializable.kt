/*
 * Parses a Fuel response body into a SchoolExpenseSummary by handing the reader to the supplied
 * Gson with the type from ExpensePlusSummaryTypeToken.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

import java.io.Reader

import za.org.zalvatro.data.models.SchoolExpenseSummary

class ExpensePlusSummaryDeserializable(private val gson: Gson) : ResponseDeserializable<SchoolExpenseSummary> {
    override fun deserialize(reader: Reader): SchoolExpenseSummary? {
        return gson.fromJson(reader, ExpensePlusSummaryTypeToken().type)
    }
}
