/*
 * Records a learner id with the reason and date of leaving; all three are required.
 */
package za.org.zalvatro.data.models

data class LearnerLeft (
       var learner_id: String,
       var leaving_reason: String,
       var leaving_date: String
)
