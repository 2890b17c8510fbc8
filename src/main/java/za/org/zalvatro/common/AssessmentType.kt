/*
 * Each assessment kind returns its integer code from apply(): 4 for LEARNER, 2 for TEACHER.
 */
package za.org.zalvatro.common

enum class AssessmentType{
    LEARNER{
        override fun apply() = 4
    },
    TEACHER {
        override fun apply() = 2
    };
    abstract fun apply(): Int
}
