/*
 * Pairs a target amount with its breakdown, defaulting to zero and a new BreakdownModel.
 */
package za.org.zalvatro.data.models

data class TargetIncomeModel(
    var target: Float? = 0f,
    var breakdown: BreakdownModel? = BreakdownModel()
)
