/*
 * A predicate that accepts any string holding at least one non-whitespace character.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

object EditLearnerNotBlankCheck : ((String) -> Boolean) {
    override fun invoke(value: String): Boolean {
        return value.isNotBlank()
    }
}
