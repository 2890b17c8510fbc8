/*
 * Holds one read-only error message string that defaults to empty.
 */
package za.org.zalvatro.data.models

data class Error(
        val error: String = ""
)
