/*
 * Lets Fuel parse a revenue-detail response body into SchoolRevenueDetail with Gson.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

import java.io.Reader

import za.org.zalvatro.data.models.SchoolRevenueDetail

class RevenueDetailDeserializer(private val gson: Gson) : ResponseDeserializable<SchoolRevenueDetail> {
    /**
     * Gson gives null rather than an exception when the body is empty.
     */
    override fun deserialize(reader: Reader) = gson.fromJson<SchoolRevenueDetail>(reader, RevenueDetailType().type)
}
