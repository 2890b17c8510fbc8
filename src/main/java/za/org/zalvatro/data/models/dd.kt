/*
 * Holds one name; the two-argument constructor drops the age.
 */
package za.org.zalvatro.data.models

data class dd(val name:String) {
    constructor(name: String, age: Int):
            this(name)

}
