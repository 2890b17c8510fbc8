/*
 * Holds five optional fields, age numeric and the rest text, all null by default.
 */
package za.org.zalvatro.data.models

data class PrincipalDetails (
        var name: String? = null,
        var phone_number: String? = null,
        var age: Int? = null,
        var role: String? = null,
        var role_id: String? = null
)
