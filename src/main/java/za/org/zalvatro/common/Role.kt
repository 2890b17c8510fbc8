/*
 * Each role returns a numeric id from apply(), and the ids do not follow declaration order, so
 * ordinal cannot stand in for them.
 */
package za.org.zalvatro.common

enum class Role{
    ADMIN{
        override fun apply() = 1
    },FRANCHISEE{
        override fun apply() = 2
    },PRINCIPAL{
        override fun apply() = 3
    },TEACHER{
        override fun apply() = 4
    },PARENT{
        // PARENT is 6 while OTHER, declared after it, is 5.
        override fun apply() = 6
    },OTHER{
        override fun apply() = 5
    };
    abstract fun apply(): Int
}
