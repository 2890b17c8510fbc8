/*
 * Holds one learner's fee history entry: the effective fee, the date it takes effect, and audit
 * fields. Every field defaults to null, so partial records can be built.
 */
package za.org.zalvatro.data.models

data class LearnerFeeHistoryRecord (
    var id: Int? = null,
    var learner_id: String? = null,
    var effective_fee: Int? = null,
    var effective_fee_date: String? = null,
    var created_by: Int? = null,
    var updated_by: String? = null,
    var created_at: String? = null,
    var updated_at: String? = null,
)
