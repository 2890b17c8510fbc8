/*
 * Pairs an actual income total with its breakdown; both are nullable but default to non-null
 * values.
 */
package za.org.zalvatro.data.models

data class ActualIncomeModel(
    var income: Float? = 0f,
    var breakdown: BreakdownModel? = BreakdownModel()
)
