/*
 * Each build flavor returns its own name in lowercase from apply().
 */
package za.org.zalvatro.common

enum class BuildFlavor{
    GIRAFFE{
        override fun apply() = "giraffe"
    },MEERKAT{
        override fun apply() = "meerkat"
    },LION{
        override fun apply() = "lion"
    };
    abstract fun apply(): String
}
