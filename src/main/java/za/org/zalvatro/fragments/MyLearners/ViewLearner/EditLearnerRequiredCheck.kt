/*
 * A predicate that delegates to the validateRequired extension and returns its result for the
 * given string.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import za.org.zalvatro.common.validateRequired

object EditLearnerRequiredCheck : ((String) -> Boolean) {
    override fun invoke(value: String): Boolean {
        return value.validateRequired()
    }
}
