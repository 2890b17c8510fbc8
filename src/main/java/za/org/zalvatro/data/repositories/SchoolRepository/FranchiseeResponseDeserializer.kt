/*
 * Lets Fuel turn a response body into a Franchisee by passing the reader to the injected Gson with
 * FranchiseeTypeToken's type.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader
import za.org.zalvatro.data.models.Franchisee

class FranchiseeResponseDeserializer(private val gson: Gson): ResponseDeserializable<Franchisee> {
    override fun deserialize(reader: Reader): Franchisee? {
        return gson.fromJson(reader, FranchiseeTypeToken().type)
    }
}
