/*
 * Lets Fuel read a response body as a SchoolIncomeSummary by passing the reader to the injected
 * Gson with the type from IncomeSummaryTypeToken.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader
import za.org.zalvatro.data.models.SchoolIncomeSummary

class IncomeSummaryDeserializer(private val gson: Gson): ResponseDeserializable<SchoolIncomeSummary> {
    override fun deserialize(reader: Reader): SchoolIncomeSummary? = gson.fromJson(reader, IncomeSummaryTypeToken().type)
}
