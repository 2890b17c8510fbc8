/*
 * Holds comments tied to staff, learner and franchisee ids; every field defaults to null.
 */
package za.org.zalvatro.data.models

data class AssessmentComments(
    var id: Int? = null,
    var staff_id: String? = null,
    var learner_id:String? = null,
    var franchisee_id:String? = null,
    var comments: String? = null
) {
}
