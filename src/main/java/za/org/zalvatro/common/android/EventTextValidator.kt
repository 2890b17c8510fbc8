/*
 * Checks an event name with validateRequired and returns its result.
 */
package za.org.zalvatro.common.android

import za.org.zalvatro.common.validateRequired

internal object EventTextValidator: (String) -> Boolean {
    override fun invoke(name: String): Boolean {
        return name.validateRequired()
    }
}
