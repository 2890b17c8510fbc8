/*
 * Holds an address with an optional nested city; only the province and region ids are required.
 */
package za.org.zalvatro.data.models

data class Address (
    var id: Int? =null,
    var address: String?=null,
    var city_id: Int? = null,
    var city: City? = null,
    var province_id: Int,
    var region_id: Int,
    var zip_code: String? = null
)
