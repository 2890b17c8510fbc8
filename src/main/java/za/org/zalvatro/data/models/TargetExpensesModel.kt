/*
 * Pairs a target value with its breakdown, defaulting to zero and a default-constructed
 * ExpenseBreakdownModel.
 */
package za.org.zalvatro.data.models

data class TargetExpensesModel(
        var target:Float?=0.0f,
        var breakdown:ExpenseBreakdownModel?=ExpenseBreakdownModel()
)
