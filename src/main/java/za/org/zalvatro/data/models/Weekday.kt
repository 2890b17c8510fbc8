/*
 * Holds five mutable Boolean flags, m through f, each false unless set.
 */
package za.org.zalvatro.data.models

data class Weekday(var m: Boolean = false, var t: Boolean = false, var w: Boolean = false, var th: Boolean = false, var f: Boolean = false)
