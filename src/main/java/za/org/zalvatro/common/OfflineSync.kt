package za.org.zalvatro.common

/**
 * Names sixteen data categories, each returning a human-readable label from apply(). The labels do
 * not follow one rule from the constant names, so callers must use apply() rather than derive text
 * from name.
 */
enum class OfflineSync {
    CHILD{
        override fun apply() = "Child"
    },
    LEARNERS{
        override fun apply() = "Learners"
    },
    /**
     * Outside this enum the bare name refers to the top-level prefix constant in Constants, so
     * qualify this entry as OfflineSync.LEARNER_ATTENDANCE.
     */
    LEARNER_ATTENDANCE{
        override fun apply() = "Learner Attendance"
    },
    LEARNER_ASSESSMENT{
        override fun apply() = "Learner Assessment"
    },
    LEARNER_PAYMENT{
        override fun apply() = "Learner Payment"
    },
    /**
     * STAFFS returns the singular "Staff" while LEARNERS keeps the plural "Learners".
     */
    STAFFS{
        override fun apply() = "Staff"
    },
    STAFF_ATTENDANCE{
        override fun apply() = "Staff Attendance"
    },
    STAFF_ASSESSMENT{
        override fun apply() = "Staff Assessment"
    },
    TARGET{
        override fun apply() = "Target"
    },
    ACTUAL{
        override fun apply() = "Actual"
    },
    PERFORMANCE_REVENUE{
        override fun apply() = "Performance Revenue"
    },
    PERFORMANCE_RATING{
            override fun apply() = "Performance Rating"
    },
    CLASS{
            override fun apply() = "Class"
    },
    CALENDAR{
            override fun apply() = "Calendar"
    },
    INVENTORY{
            override fun apply() = "Inventory"
    },
    /**
     * PROFILE_EDIT returns the plural "Profile Edits".
     */
    PROFILE_EDIT{
            override fun apply() = "Profile Edits"
    };
    abstract fun apply(): String
}
