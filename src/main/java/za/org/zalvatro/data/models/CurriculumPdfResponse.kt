/*
 * Wraps one nullable string payload that stays null unless supplied.
 */
package za.org.zalvatro.data.models

data class CurriculumPdfResponse(
        var data: String? = null
)
