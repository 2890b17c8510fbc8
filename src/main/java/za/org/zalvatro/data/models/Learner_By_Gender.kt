/*
 * Holds a gender label with a whole-number percentage, which defaults to zero rather than null.
 */
package za.org.zalvatro.data.models

data class Learner_By_Gender (
    var gender:String? = null,
    var gender_percent: Int? = 0
        )
