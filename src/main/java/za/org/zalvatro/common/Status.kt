/*
 * Each status returns an uppercase label from apply(): ACTIVE gives "ENROLLED" and INACTIVE gives
 * "LEFT SCHOOL".
 */
package za.org.zalvatro.common

enum class Status{
    ACTIVE{
        override fun apply() = "ENROLLED"
    },
    INACTIVE{
        override fun apply() = "LEFT SCHOOL"
    },
    DORMANT{
        override fun apply() = "DORMANT"
    };
    abstract fun apply(): String
}
