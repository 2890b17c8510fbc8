/*
 * Holds a curriculum entry's term, week, day, subject and status as nullable strings.
 */
package za.org.zalvatro.data.models

data class CurriculumInfo(
    var id: String? = null,
    var term: String? = null,
    var week: String? = null,
    var day : String? = null,
    var subject: String? = null,
    var status : String? = null
)
