/*
 * Checks the string, number and boolean extension helpers under Robolectric. It covers date
 * parsing with the default and an explicit pattern, the integer-to-boolean mapping and its
 * reverse, the email and required-field validators, and list cleanup.
 */
package za.org.zalvatro.common

import java.text.ParseException
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {
    @Test
    fun toDateReadsTheAppFormatAndRejectsOthers() {
        val date = "05-Mar-2021".toDate()
        assertEquals(listOf(2021, Calendar.MARCH, 5), listOf(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)))
        assertEquals(Calendar.DECEMBER, "2021-12-31".toDate("yyyy-MM-dd").get(Calendar.MONTH))
        // With no pattern the parser takes only the day, month-name, year form, so an ISO date
        // ends in a ParseException.
        assertTrue(runCatching { "2021-03-05".toDate() }.exceptionOrNull() is ParseException)
    }

    @Test
    fun onlyOneIsTrueAndBooleansMapBack() {
        assertTrue(1.toBoolean())
        // Only exactly 1 maps to true, so 2 gives false as well: this is not a nonzero test.
        assertFalse(2.toBoolean())
        assertFalse(0.toBoolean())
        assertEquals(1, true.toInt())
        assertEquals(0, false.toInt())
    }

    @Test
    fun validateEmailNeedsTextAndTheAddressPattern() {
        assertFalse("".validateEmail())
        assertFalse("not-an-address".validateEmail())
        assertTrue("principal@school.example".validateEmail())
        assertFalse("".validateRequired())
    }

    @Test
    fun trimCharsDropsBlankParts() {
        // Worked example: "M,,T, ,F" splits into M, empty, T, space and F. The empty and blank
        // parts are dropped, and the rest are joined again with ", ".
        assertEquals("M, T, F", "M,,T, ,F".trimChars(','))
    }
}
