/*
 * Delegates the whole (String) -> Boolean check to validateRequired.
 */
package za.org.zalvatro.common.android

import za.org.zalvatro.common.validateRequired

internal object HolidayTextValidator : (String) -> Boolean by { it.validateRequired()}
