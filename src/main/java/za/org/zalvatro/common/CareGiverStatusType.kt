/*
 * Each caregiver status returns a capitalised display label from apply(), such as "Primary" for
 * PRIMARY.
 */
package za.org.zalvatro.common

enum class CareGiverStatusType{
    PRIMARY{
        override fun apply() = "Primary"
    },SECONDARY{
        override fun apply() = "Secondary"
    },ADDITIONAL{
        override fun apply() = "Additional"
    };
    abstract fun apply(): String
}
