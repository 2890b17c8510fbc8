/*
 * Each payment type returns a display label from apply(); both labels also appear in INCOME_TYPES.
 */
package za.org.zalvatro.common

enum class PaymentType{
    SUBSIDY{
        override fun apply() = "Subsidy"
    },OTHER{
        override fun apply() = "Other"
    };
    abstract fun apply(): String
}
