/*
 * Holds three nullable integer amounts in one breakdown, each defaulting to zero.
 */
package za.org.zalvatro.data.models

data class BreakdownModel(
    var learner_fee: Int? = 0,
    var `subsidy`: Int? = 0,
    var other: Int? = 0,
)
