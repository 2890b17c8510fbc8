/*
 * Lets Fuel read a response body as a list of SchoolIncome by passing the reader to Gson with the
 * full generic type from IncomeByLearnerTypeToken.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader
import za.org.zalvatro.data.models.SchoolIncome

class IncomeByLearnerDeserializer(private val gson: Gson): ResponseDeserializable<List<SchoolIncome>> {
    override fun deserialize(reader: Reader): List<SchoolIncome>? = gson.fromJson(reader, IncomeByLearnerTypeToken().type)
}
