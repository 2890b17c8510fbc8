/*
 * Pairs an optional month Int with incomes and expenses objects, each a new instance by default.
 */
package za.org.zalvatro.data.models

data class YTDIncome(
    var month: Int? = null,
    var incomes: IncomeClass? = IncomeClass(),
    var expenses: ExpensesClass? = ExpensesClass()
)
