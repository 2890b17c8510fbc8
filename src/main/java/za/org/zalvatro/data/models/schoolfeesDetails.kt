/*
 * Holds one age-banded school fee entry; numeric fields default to 0 and text fields to null.
 */
package za.org.zalvatro.data.models

data class schoolfeesDetails(
    var id: Int? = 0,
    var age_group: String? = null,
    var min_age: Int? = 0,
    var max_age: Int? = 0,
    var fees: Int? = 0,
    var school_id: Int? = 0,
    var renewed_effective_date: String? = null,
    var renewed_effective_fees: String? = null,
)
