/*
 * Each income category returns a label from apply(); FEE gives "Fees", unlike "School Fee" in
 * INCOME_TYPES.
 */
package za.org.zalvatro.common

enum class TargetIncomeCategory{
    FEE{
        override fun apply() = "Fees"
    },SUBSIDY{
        override fun apply() = "Subsidy"
    },OTHER{
        override fun apply() = "Other"
    };
    abstract fun apply(): String
}
