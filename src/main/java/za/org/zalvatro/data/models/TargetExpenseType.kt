/*
 * Total expenses for one expense type; label has no default, so it must be passed.
 */
package za.org.zalvatro.data.models

data class TargetExpenseType(
        var expenseTypeName:String?=null,
        var totalExpenses:Int=0,
        var label:String
)
