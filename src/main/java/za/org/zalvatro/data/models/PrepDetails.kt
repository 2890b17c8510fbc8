/*
 * Holds three optional text fields, each defaulting to null when absent.
 */
package za.org.zalvatro.data.models

data class PrepDetails (
    var preparation: String? = null,
    var doc_details: String? = null,
    var resource_link: String? = null
)
