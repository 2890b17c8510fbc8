/*
 * Each expense category returns a label that also appears word for word in EXPENSE_TYPES.
 */
package za.org.zalvatro.common

enum class TargetExpenseCategory{
    EMI{
        override fun apply() = "Franchise Fee / Loan Repayment"
    },OTHER{
        override fun apply() = "Other"
    };
    abstract fun apply(): String
}
