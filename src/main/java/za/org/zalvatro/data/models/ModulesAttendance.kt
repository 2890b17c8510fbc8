/*
 * Wraps a single nullable Float in data, which stays null until assigned.
 */
package za.org.zalvatro.data.models

class ModulesAttendance {
    var data : Float? = null
}
