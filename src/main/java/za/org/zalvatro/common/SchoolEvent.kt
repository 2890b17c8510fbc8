/*
 * Each school event type returns a fixed numeric id from apply(). The ids are sparse (1, 2, 4, 7,
 * 17, 18, 20), so code must not assume consecutive values or use ordinal in their place.
 */
package za.org.zalvatro.common

enum class SchoolEvent{
    LEARNER_ASSESSMENT_PERIOD{
        override fun apply() = 1
    },
    PUBLIC_HOLIDAYS{
        override fun apply() = 2
    },
    TEACHER_ASSESSMENT_PERIOD{
        override fun apply() = 4
    },
    SCHOOL_TERMS{
        override fun apply() = 7
    },
    TAKE_ORDER_INVENTORY_PERIOD{
        override fun apply() = 17
    },
    MANAGE_ANNUAL_TARGETS_PERIOD{
        override fun apply() = 18
    },
    SCHOOL_HOLIDAYS{
        override fun apply() = 20
    };
    abstract fun apply(): Int
}
