/*
 * Gives one age group's learner count within an AgeGroupCount breakdown.
 */
package za.org.zalvatro.data.models

data class AgeGroupCountBreakdown (
        var age_group_id: Int? = null,
        var age_group: String? = null,
        var no_of_learners: Int = 0,
        var min_age: Int? = null
)
