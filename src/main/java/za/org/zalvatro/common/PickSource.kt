/*
 * Gallery and camera sources return the integer codes 1 and 2 from apply().
 */
package za.org.zalvatro.common

enum class PickSource{
    GALLERY{
        override fun apply() = 1
    },CAMERA{
        override fun apply() = 2
    };
    abstract fun apply(): Int
}
