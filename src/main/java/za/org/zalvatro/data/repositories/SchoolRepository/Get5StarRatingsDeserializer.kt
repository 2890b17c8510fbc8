/*
 * Parses a Fuel response body that holds a JSON array into a List of RatingMatrix through the
 * injected Gson.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import za.org.zalvatro.data.models.RatingMatrix
import java.io.Reader

class Get5StarRatingsDeserializer(private val gson: Gson) : ResponseDeserializable<List<RatingMatrix>> {
    /**
     * The anonymous TypeToken keeps the element type through erasure, so Gson builds RatingMatrix
     * objects rather than generic maps.
     */
    override fun deserialize(reader: Reader): List<RatingMatrix>? =
            gson.fromJson(reader, object : TypeToken<List<RatingMatrix>>() {

            }.type)
}
