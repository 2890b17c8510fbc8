/*
 * Holds a school address, with city and province ids starting at zero and the other fields at
 * null.
 */
package za.org.zalvatro.data.models

data class Schooladdress (
    var id: Int? = null,
    var address: String? = null,
    var city_id: Int? = 0,
    var province_id: Int? = 0,
    var zip_code: String? = null
)
