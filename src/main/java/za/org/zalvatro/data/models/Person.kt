/*
 * Holds a person's details for Gson, nesting City and Address objects; only person_address is
 * renamed, read from the JSON key address.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null, so JSON keys that are absent leave null.
 */
data class Person (
    var id: Int? = null,
    var first_name: String? = null,
    var last_name: String? = null,
    var preferred_name: String? = null,
    var email:String? = null,
    var date_of_birth: String?=null,
    var gender: String? = null,
    var contact_no: String? = null,
    var alternative_number: String? = null,
    var country_of_birth: String? = null,
    var race: String? = null,
    var city: City? = null,
    @SerializedName("address") var person_address: Address? = null,
    var region_id:String?=null
)
