/*
 * Checks how Utils turns API error bodies into lists of display messages, and how it converts
 * dates between the yyyy-MM-dd system form and the dd-MMM-yyyy app form.
 */
package za.org.zalvatro.common

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    /**
     * The fallback message expected whenever a body holds nothing readable, as with an empty body
     * or "(empty)".
     */
    private val generic = listOf("We are experiencing a technical error right now. Please try again later.")

    @Test
    fun handleAPIErrorReadsEachBodyShape() {
        assertEquals(generic, Utils.handleAPIError(""))
        assertEquals(generic, Utils.handleAPIError("(empty)"))
        assertEquals(listOf("Invalid username or password"), Utils.handleAPIError("""{"error": "Invalid username or password"}"""))
        // A JSON object nested as a string under "error" gives one entry per field, and that
        // field's messages are joined by newlines.
        assertEquals(listOf("taken\ntoo long", "required"),
            Utils.handleAPIError("""{"error": "{\"email\": [\"taken\", \"too long\"], \"name\": [\"required\"]}"}"""))
        // A plain-text body of seven lines comes back as one message holding only its first five
        // lines.
        assertEquals("1\n2\n3\n4\n5", Utils.handleAPIError("1\n2\n3\n4\n5\n6\n7").single())
    }

    @Test
    fun formatSysDateKeepsSystemDatesAndConvertsAppDates() {
        // formatSysDate leaves a date already in system form as it is and converts one in app
        // form.
        assertEquals("2021-03-05", Utils.formatSysDate("2021-03-05"))
        assertEquals("2021-03-05", Utils.formatSysDate("05-Mar-2021"))
        assertEquals("05-Mar-2021", Utils.formatAppDate("2021-03-05"))
    }
}
