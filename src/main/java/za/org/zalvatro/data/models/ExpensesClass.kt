/*
 * Pairs actual and target expense models, each defaulting to a new instance.
 */
package za.org.zalvatro.data.models

data class ExpensesClass(
    var actual: ActualExpensesModel? = ActualExpensesModel(),
    var target: TargetExpensesModel? = TargetExpensesModel()
)
