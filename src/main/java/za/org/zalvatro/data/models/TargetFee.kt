/*
 * Holds learner count, fee total and display label for one age group.
 */
package za.org.zalvatro.data.models

data class TargetFee(
    var ageGroupId: Int? = null,
    var totalLearners: Int = 0,
    var totalFees: Int = 0,
    var label: String
)
