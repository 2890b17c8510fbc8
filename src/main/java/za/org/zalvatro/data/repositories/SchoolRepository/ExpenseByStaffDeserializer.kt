/*
 * Lets Fuel turn a response body into a list of untyped values by handing the reader to the
 * injected Gson, with the target type taken from ExpenseByStaffType.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class ExpenseByStaffDeserializer(private val gson: Gson): ResponseDeserializable<List<@JvmSuppressWildcards Any>> {
    override fun deserialize(reader: Reader): MutableList<Any>? = gson.fromJson(reader, ExpenseByStaffType().type)
}
