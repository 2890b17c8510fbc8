package za.org.zalvatro.data.models

/**
 * Typed as read-only List, but each instance gets its own fresh mutable list by default.
 */
data class Targets(var incomes: List<TargetIncome> = mutableListOf(), var expenses: List<TargetExpense> = mutableListOf())
