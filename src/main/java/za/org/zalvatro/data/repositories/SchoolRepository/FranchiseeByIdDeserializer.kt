/*
 * Lets Fuel read a response body as a Franchisee by passing the reader to the injected Gson with
 * the type from FranchiseeByIdTypeToken.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader
import za.org.zalvatro.data.models.Franchisee

class FranchiseeByIdDeserializer(private val gson: Gson) : ResponseDeserializable<Franchisee> {
    override fun deserialize(reader: Reader): Franchisee? = gson.fromJson(reader, FranchiseeByIdTypeToken().type)
}
