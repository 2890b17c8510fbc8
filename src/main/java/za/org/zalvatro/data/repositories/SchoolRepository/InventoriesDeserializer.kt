/*
 * Lets Fuel read a response body as a list of Inventory by passing the reader to Gson with the
 * generic type from InventoriesTypeToken.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader
import za.org.zalvatro.data.models.Inventory

class InventoriesDeserializer(private val gson: Gson) : ResponseDeserializable<List<Inventory>> {
    override fun deserialize(reader: Reader): MutableList<Inventory>? = gson.fromJson(reader, InventoriesTypeToken().type)
}
