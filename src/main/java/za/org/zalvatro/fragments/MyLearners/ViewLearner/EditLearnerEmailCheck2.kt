/*
 * A predicate that passes a string when the validateEmail extension accepts it as an email.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import za.org.zalvatro.common.validateEmail

object EditLearnerEmailCheck2 : ((String) -> Boolean) {
    override fun invoke(value: String): Boolean {
        return value.validateEmail()
    }
}
