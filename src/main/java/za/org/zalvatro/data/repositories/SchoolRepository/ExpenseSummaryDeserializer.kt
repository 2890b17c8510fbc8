/*
 * Lets Fuel read a response body as a SchoolExpenseSummary by passing the reader to the injected
 * Gson with the type from ExpenseSummaryTypeToken.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader
import za.org.zalvatro.data.models.SchoolExpenseSummary

class ExpenseSummaryDeserializer(private val gson: Gson): ResponseDeserializable<SchoolExpenseSummary> {
    /**
     * Gson returns null here when the reader is already at its end, which the nullable return type
     * allows.
     */
    override fun deserialize(reader: Reader): SchoolExpenseSummary? = gson.fromJson(reader, ExpenseSummaryTypeToken().type)
}
