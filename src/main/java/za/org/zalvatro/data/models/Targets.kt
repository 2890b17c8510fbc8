package za.org.zalvatro.data.models

/**
 * Both lists are mutable, and each instance gets its own fresh list by default.
 */
data class Targets(var incomes: MutableList<TargetIncome> = mutableListOf(), var expenses: MutableList<TargetExpense> = mutableListOf())
