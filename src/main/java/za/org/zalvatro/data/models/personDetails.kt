/*
 * Models a person's profile as a mutable data class whose fields all default to null, so a partly
 * filled record can be built or parsed.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

/**
 * Gson fills Person_address from the JSON key "address"; address_id is a separate field that the
 * code never syncs with it.
 */
data class personDetails(
    var id: Int? = null,
    var first_name: String? = null,
    var last_name: String? = null,
    var preferred_name: String? = null,
    var email: String? = null,
    var date_of_birth: String? = null,
    var gender: String? = null,
    var contact_no: String? = null,
    var country_of_birth: String? = null,
    var race: String? = null,
    var address_id: Int? = null,

    @SerializedName(value = "address")
    var Person_address: Schooladdress? = null
)
