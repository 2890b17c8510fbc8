/*
 * Pairs actual and target income models, each defaulting to a new instance.
 */
package za.org.zalvatro.data.models

data class IncomeClass(
    var actual: ActualIncomeModel? = ActualIncomeModel(),
    var target: TargetIncomeModel? = TargetIncomeModel()
)
