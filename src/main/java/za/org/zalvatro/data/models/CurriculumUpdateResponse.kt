/*
 * Carries a curriculum status record in snake_case fields, each nullable and null by default.
 */
package za.org.zalvatro.data.models

data class CurriculumUpdateResponse(
    var school_id: String? = null,
    var curriculum_id: String? = null,
    var status: String? = null,
    var created_by: Int? = null,
    var updated_at: String? = null,
    var created_at: String? = null,
    var id: Int? = null
)
