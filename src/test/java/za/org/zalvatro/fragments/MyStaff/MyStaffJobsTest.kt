/*
 * Drives the staff section of the app end to end under Robolectric. Each test goes from home into
 * the staff page through AppDriver, taps and types as a user would, then checks both the screen
 * and what the staff, attendance and assessment repositories return. Setup data and server checks
 * go through DataFacade repositories on a background thread via call, which hands the callback's
 * value to driver.waitFor so the test blocks until it arrives. Offline tests switch driver.network
 * off, inspect rows held on the device by StaffData, then switch it back on and run sync before
 * reading the server copy. JUnit 4 builds a fresh instance per test, so each test gets its own
 * driver.
 */
package za.org.zalvatro.fragments.MyStaff

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import za.org.zalvatro.AppDriver
import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.Reason
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.data.models.StaffAttendance
import za.org.zalvatro.data.models.StaffRelationship
import za.org.zalvatro.data.repositories.OfflineRepository.StaffData
import za.org.zalvatro.fragments.MyStaff.AssessTeacher.AssessTeacherFragment
import za.org.zalvatro.fragments.MyStaff.AssessTeacher.AssessTeacherListFragment
import za.org.zalvatro.fragments.MyStaff.AssessTeacher.AssessmentResultStep1Fragment
import za.org.zalvatro.fragments.MyStaff.AssessTeacher.AssessmentResultStep2Fragment
import za.org.zalvatro.fragments.MyStaff.AssessTeacher.DevelopmentalAreasFragment
import za.org.zalvatro.fragments.MyStaff.AssessTeacher.QuestionsListFragment
import za.org.zalvatro.fragments.MyStaff.AssessTeacher.QuestionsNavFragment
import za.org.zalvatro.fragments.MyStaff.RecordStaffAttendance.EditAttendanceFragment
import za.org.zalvatro.fragments.MyStaff.RecordStaffAttendance.ReasonFragment
import za.org.zalvatro.fragments.MyStaff.RecordStaffAttendance.RecordAttendanceFragment
import za.org.zalvatro.fragments.MyStaff.RecordStaffAttendance.TakeAttendanceFragment
import za.org.zalvatro.fragments.MyStaff.RecordStaffAttendance.ViewAttendanceFragment
import za.org.zalvatro.fragments.MyStaff.RegisterStaff.RegisterStaffStep1Fragment
import za.org.zalvatro.fragments.MyStaff.RegisterStaff.RegisterStaffStep2Fragment
import za.org.zalvatro.fragments.MyStaff.RegisterStaff.RegisterStaffStep3Fragment
import za.org.zalvatro.fragments.MyStaff.ViewStaff.EditStaffFragment
import za.org.zalvatro.fragments.MyStaff.ViewStaff.ViewStaffAttendanceFragmnet
import za.org.zalvatro.fragments.MyStaff.ViewStaff.ViewStaffStep1Fragment
import za.org.zalvatro.fragments.MyStaff.ViewStaff.ViewStaffStep2Fragment
import za.org.zalvatro.fragments.MyStaff.ViewStaff.ViewStaffStep3Fragment

/** MyStaff: each job from the start through HomeScreen's staff tile, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MyStaffJobsTest {
    /**
     * One driver per test instance; every helper and test below goes through it for navigation,
     * views, dialogs, toasts and waiting.
     */
    private val driver = AppDriver()

    /**
     * Runs after each test, pass or fail, so the driver is stopped before the next test builds its
     * own.
     */
    @After
    fun stop() = driver.stop()

    // ---- helpers -------------------------------------------------------------------------------

    private val school get() = DataManager.schoolInstance.id!!

    /** From the start through HomeScreen's staff tile to MyStaff. */
    private fun myStaff(): MyStaffFragment {
        // Starts from the home screen each time, so a test that calls this never depends on where
        // a previous step left the app.
        driver.home()
        // The staff tile on the home screen is the only way into the staff page used here.
        driver.click(R.id.mystaff)
        // Returns the fragment once it is the current page; tests mostly ignore it and act through
        // driver views instead.
        return driver.waitForPage(MyStaffFragment::class.java)
    }

    /** Waits for [what] from a repository call the app makes on its own threads. */
    private fun <T : Any> call(what: String, body: ((T) -> Unit) -> Unit): T {
        // Holds the callback's value; it stays null until the repository answers, which is what
        // waitFor polls on.
        var out: T? = null
        // The repository call runs on its own thread, so a callback posted back is not blocked by
        // the test thread that is waiting.
        thread { body { out = it } }
        // The block yields null until the callback has stored a value, so waitFor keeps waiting on
        // it; the label in what names the wait.
        return driver.waitFor(what) { out }
    }

    /** A staff member put in through the app's own repository, as an earlier registration would have. */
    private fun addStaff(first: String, last: String, position: Int = 2): Staff = call("staff $first saved") { done ->
        DataFacade(driver.activity).staffRepository.enrolStaff(Staff(first_name = first, last_name = last,
            contact_no = "0825550199", id_number = "9001015009087", date_of_birth = "01-Jan-1990", started_on = "01-Jan-2024",
            gender = "Female", contracted_salary = 4500, is_confirmed = 1,
            role_type = DataManager.staffPositionList.first { it.id == position },
            employment_type = DataManager.employeeTypeList.first(), qualification_type = DataManager.qualificationTypeList.first(),
            country_of_birth = DataManager.countryList.first(), birth_race = DataManager.raceTypeList.first(),
            kin_relationship_type = StaffRelationship(1, "Spouse"), kin_name = "Sipho $last"), school, done)
    }

    /**
     * Reads one staff record back from the repository by id; the callback value is asserted
     * non-null with !! before it is passed on.
     */
    private fun staffOnServer(id: String): Staff = call("staff $id") { done ->
        DataFacade(driver.activity).staffRepository.getStaff(school, id) { done(it!!) }
    }

    /**
     * Asks for the range from day to day, but callers still filter on day_of_attendance where a
     * test needs rows of exactly that date.
     */
    private fun attendanceOn(day: String): List<StaffAttendance> = call("attendance of $day") { done ->
        DataFacade(driver.activity).staffRepository.getStaffAttendance(school, day, day, done)
    }

    /**
     * Each pair is a staff member and a mark, 1 for present and 0 for absent; the day given as
     * dd-MMM-yyyy is turned into the stored form by Utils.formatSysDate. The callback's own value
     * is dropped and Unit is passed on so call has a non-null result to wait for.
     */
    private fun record(day: String, vararg marks: Pair<Staff, Int>) = call<Unit>("attendance of $day saved") { done ->
        DataFacade(driver.activity).staffRepository.recordStaffAttendance(marks.map { (s, a) ->
            StaffAttendance(s.id!!, s.first_name, s.last_name, Utils.formatSysDate(day), attended = a)
        }, school, day) { done(Unit) }
    }

    /** The view [id] inside row [position] of the list [list], once the row is shown. */
    private fun <T : View> inRow(list: Int, position: Int, id: Int): T = driver.row(list, position).findViewById(id)

    /**
     * Returns the adapter position of the first row whose texts contain text, waiting until such a
     * row is bound.
     */
    private fun rowOf(list: Int, text: String): Int {
        // The list view is looked up once; only its adapter and bound rows change between polls.
        val rv = driver.view<RecyclerView>(list)
        return driver.waitFor("a row showing $text") {
            // Measuring and laying out with a fixed 1080 by 4000 box on every poll gives the list
            // room to bind view holders, since findViewHolderForAdapterPosition returns null for
            // rows that are not laid out. A row whose holder is still unbound counts as no match,
            // so the block returns null and waitFor tries again.
            rv.measure(0, 0); rv.layout(0, 0, 1080, 4000)
            (0 until (rv.adapter?.itemCount ?: 0)).firstOrNull { p ->
                rv.findViewHolderForAdapterPosition(p)?.itemView?.let { driver.texts(it).any { t -> t.contains(text) } } == true
            }
        }
    }

    /** Staff list → the profile of [name]. */
    private fun openProfile(name: String): ViewStaffStep2Fragment {
        // Opens the staff list from the staff page; callers must already be on that page.
        driver.click(R.id.btnViewStaff)
        driver.waitForPage(ViewStaffStep1Fragment::class.java)
        // The name text view in the row is the tap target that opens the profile.
        inRow<TextView>(R.id.rv_staff_list, rowOf(R.id.rv_staff_list, name), R.id.tv_staff_name).performClick()
        // Lets the click's posted work run before waiting for the next page.
        driver.idle()
        val page = driver.waitForPage(ViewStaffStep2Fragment::class.java)
        // The profile page can show before its data is bound, so this waits until the name field
        // reads exactly the requested name.
        driver.waitFor("the profile of $name") { driver.view<TextView>(R.id.tv_staff_name).text.toString().takeIf { it == name } }
        // Returned for callers that want the page object; the tests here use the views directly.
        return page
    }

    /** Taps the day [date] ("dd-MMM-yyyy") on the attendance calendar, as a person would. */
    private fun tapDay(date: String) {
        // The date is parsed with an English locale so month abbreviations match dd-MMM-yyyy
        // whatever the default locale is.
        val cal = Calendar.getInstance().apply { time = SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(date)!! }
        // CalendarDay is what the calendar widget compares against; it is built from the parsed
        // calendar.
        val day = CalendarDay.from(cal)
        val mcv = driver.view<MaterialCalendarView>(R.id.calendarView)
        // Moves the widget to the month holding the day without animation, so that month's cells
        // exist before the search.
        mcv.setCurrentDate(day, false)
        driver.idle()
        // Waits until a visible cell for the date is found; the block yields null while none is.
        val dayView = driver.waitFor("day $date on the calendar") {
            // Exact measure specs give the calendar a definite 1080 by 1400 size so its day cells
            // get laid out during the poll.
            mcv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY))
            mcv.layout(0, 0, 1080, 1400)
            // Walks the view tree depth first and returns the first match, or null when no
            // descendant matches.
            fun find(v: View): View? {
                // Day cells are matched by their class's simple name and read through reflection,
                // so the widget's internal day view type is not referenced directly.
                if (v.javaClass.simpleName == "DayView") {
                    // getDate is called by reflection and its result compared with the wanted
                    // CalendarDay.
                    val d = v.javaClass.getMethod("getDate").apply { isAccessible = true }.invoke(v)
                    // Only a cell that is shown counts, so a matching date in a cell that is not
                    // on screen is skipped.
                    if (d == day && v.isShown) return v
                }
                // A non-group view has no children, so the safe cast makes the search stop there
                // with null.
                return (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            }
            find(mcv)
        }
        // A disabled cell would ignore the click, so the test fails here with the date named
        // rather than waiting later for a page that never opens.
        assertTrue("day $date can be picked", dayView.isEnabled)
        // The click goes to the cell itself, as a tap would, so the app's own date selection
        // listener opens the next page.
        dayView.performClick()
        driver.idle()
    }

    /** The working day (Mon-Fri) before [day] ("dd-MMM-yyyy"). */
    private fun workingDayBefore(day: String): String {
        // Same English dd-MMM-yyyy format as tapDay, used both to parse and to format.
        val f = SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH)
        return f.format(Calendar.getInstance().apply {
            time = f.parse(day)!!
            // The do-while steps back at least one day before checking, so the result is never the
            // input day; from a Monday it steps to Sunday, then Saturday, then stops on Friday.
            do add(Calendar.DATE, -1) while (get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
        }.time)
    }

    /**
     * Counting n back from today, then stepping back over a weekend, keeps the result on Monday to
     * Friday.
     */
    private fun daysAgo(n: Int): String {
        // a weekday, n or more days back
        val c = Calendar.getInstance().apply { add(Calendar.DATE, -n) }
        // If n days back is a Sunday the loop steps two days to Friday; a Saturday takes one step.
        while (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) c.add(Calendar.DATE, -1)
        // Formatted as dd-MMM-yyyy, the form tapDay, record and the date fields expect.
        return SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(c.time)
    }

    // ---- 1. register ---------------------------------------------------------------------------

    @Test
    fun registerStaffSavesAndListsThemAndAskForAnEmptyRequiredField() {
        // Registration starts from the staff page reached through home.
        myStaff()
        driver.click(R.id.btnRegisterStaff)
        driver.waitForPage(RegisterStaffStep1Fragment::class.java)
        driver.type(R.id.dob, "12-Mar-1992")
        // Spinner selections are index based, so the checked role name depends on the order of the
        // position list.
        driver.view<Spinner>(R.id.positions).setSelection(2); driver.idle()       // Teacher
        driver.view<Spinner>(R.id.qualifications).setSelection(1); driver.idle()
        driver.view<Spinner>(R.id.employmentTypes).setSelection(1); driver.idle()
        driver.view<Spinner>(R.id.countrySpinner).setSelection(1); driver.idle()
        driver.view<Spinner>(R.id.raceSpinner).setSelection(1); driver.idle()
        driver.type(R.id.txtLastName, "Dlamini")
        driver.type(R.id.txtIDNumber, "9203125009081")
        driver.type(R.id.txtContact, "0825550111")
        driver.type(R.id.txtSalary, "4800")
        // Pressing Next with every field but the first name filled checks that validation stops on
        // that one field.
        driver.click(R.id.btnNext)
        // the first name was left empty
        assertEquals("This field is required", driver.view<EditText>(R.id.txtFirstName).error?.toString())
        // The page must not advance while the required field is empty.
        assertTrue(driver.page is RegisterStaffStep1Fragment)

        // With the name filled the same Next now moves on to the next-of-kin step.
        driver.type(R.id.txtFirstName, "Nomsa")
        driver.click(R.id.btnNext)
        driver.waitForPage(RegisterStaffStep2Fragment::class.java)
        // Index 2 in the relationship spinner picks a kin relationship; only the kin name is
        // checked later.
        driver.view<Spinner>(R.id.relationships).setSelection(2); driver.idle()
        driver.type(R.id.txtRelativeName, "Bheki Dlamini")
        driver.type(R.id.txtRelativePhone, "0825550112")
        driver.click(R.id.btnNext)
        driver.waitForPage(RegisterStaffStep3Fragment::class.java)
        // The confirmation step joins first and last name with a space.
        assertEquals("Nomsa Dlamini", driver.view<TextView>(R.id.tv_staff_name).text.toString())
        // The confirm checkbox is set directly; the confirm button is pressed right after it.
        driver.view<CheckBox>(R.id.chkConfirm).isChecked = true
        driver.click(R.id.btnConfirm)
        // The success message confirms the app saved through its own flow before the server copy
        // is read.
        driver.shows("New staff registered")

        // Reads the staff list back from the repository and expects exactly one entry with the new
        // first name, so a duplicate save would fail here.
        val saved = call<List<Staff>>("the staff list") { DataFacade(driver.activity).staffRepository.findStaffs(school, it) }
            .single { it.first_name == "Nomsa" }
        assertEquals("Dlamini", saved.last_name)
        // The date typed as dd-MMM-yyyy comes back in year-month-day form, which checks the
        // conversion on save.
        assertEquals("1992-03-12", saved.date_of_birth)
        // The salary typed as text is stored as a number.
        assertEquals(4800, saved.contracted_salary)
        assertEquals("Teacher", saved.role_type?.name)
        assertEquals("Bheki Dlamini", saved.kin_name)

        // Closing the success screen returns to the staff page, from where the list is opened to
        // see the new row.
        driver.click(R.id.btnClose)
        driver.waitForPage(MyStaffFragment::class.java)
        driver.click(R.id.btnViewStaff)
        driver.waitForPage(ViewStaffStep1Fragment::class.java)
        // Waiting for the row is the check: the new staff member must be listed.
        rowOf(R.id.rv_staff_list, "Nomsa Dlamini")
    }

    // ---- 2. profile ----------------------------------------------------------------------------

    @Test
    fun staffListOpensTheProfileWithAttendanceAndTrainingPercentages() {
        // Enters the staff page first so the driver's activity exists for the repository calls
        // below.
        myStaff()
        val paul = call<List<Staff>>("the staff list") { DataFacade(driver.activity).staffRepository.findStaffs(school, it) }
            .single { it.first_name == "Paul" && it.last_name == "Principal" }   // seeded, with 62.5% of the training modules attended
        // Four recorded days, three present and one absent, give 3 of 4, which the profile shows
        // as 75%.
        record(daysAgo(3), paul to 1)
        record(daysAgo(10), paul to 1)
        record(daysAgo(17), paul to 1)
        record(daysAgo(24), paul to 0)
        // Opening the profile after recording lets it load the attendance already saved.
        openProfile("Paul Principal")
        assertEquals("Principal", driver.view<TextView>(R.id.tv_Position).text.toString())
        // The salary is shown with an R prefix and no decimals.
        assertEquals("R6500", driver.view<TextView>(R.id.tv_contracted_salary).text.toString())
        // The attendance percentage is read from the tv_training view, so the label is taken from
        // the wait description rather than the view id.
        driver.waitFor("the attendance percentage") { driver.view<TextView>(R.id.tv_training).text.toString().takeIf { it == "75%" } }
        // The training-module share is read from the tv_mentoring view.
        driver.waitFor("the training-module percentage") { driver.view<TextView>(R.id.tv_mentoring).text.toString().takeIf { it == "62.5%" } }
    }

    // ---- 3. edit -------------------------------------------------------------------------------

    @Test
    fun editStaffSavesAndShowsTheChange() {
        // The staff member is added through the repository, so the test starts at the profile
        // rather than at registration.
        myStaff()
        val sam = addStaff("Sam", "Naidoo")
        openProfile("Sam Naidoo")
        // A staff member with no training modules shows a one-decimal zero percentage.
        driver.waitFor("no training modules yet") { driver.view<TextView>(R.id.tv_mentoring).text.toString().takeIf { it == "0.0%" } }
        // The edit link on the profile opens the edit form.
        driver.click(R.id.tvEdit)
        driver.waitForPage(EditStaffFragment::class.java)
        // Both contact and last name are changed so the save of more than one field is checked.
        driver.type(R.id.txtContact, "0835550177")
        driver.type(R.id.txt_staff_last_name, "Naidoo-Pillay")
        // the salary takes effect from the start date until another date is picked
        assertEquals("01-Jan-2024", driver.text(R.id.txtSlaryEffectiveDate))
        // Clicking the effective date field opens a date picker dialog instead of taking typed
        // text.
        driver.click(R.id.txtSlaryEffectiveDate)
        val picker = driver.waitFor("the salary date picker") { driver.dialog() as? DatePickerDialog }
        // Calendar months are zero based, so MARCH is passed as a constant rather than the number
        // 3.
        picker.updateDate(2025, Calendar.MARCH, 1)
        // The positive button commits the picked date into the field.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        driver.idle()
        // The field shows the picked date in dd-MMM-yyyy form.
        assertEquals("01-Mar-2025", driver.text(R.id.txtSlaryEffectiveDate))
        // Saving returns to the profile, which must show the new values.
        driver.click(R.id.btnSave)
        driver.waitForPage(ViewStaffStep2Fragment::class.java)
        driver.shows("0835550177")
        // The profile joins the unchanged first name with the new hyphenated last name.
        driver.shows("Sam Naidoo-Pillay")
        // The server copy is read by id, since the name used to find the staff member has changed.
        val saved = staffOnServer(sam.id!!)
        assertEquals("0835550177", saved.contact_no)
        assertEquals("Naidoo-Pillay", saved.last_name)
        // The effective date is stored in year-month-day form, like the date of birth.
        assertEquals("2025-03-01", saved.salary_effective_date)
    }

    // ---- 4. exit -------------------------------------------------------------------------------

    @Test
    fun exitStaffWithReasonsCommentAndDateTakesThemOffTheActiveList() {
        // Two staff members are added so the list still has a row to wait for once one has left.
        myStaff()
        val zanele = addStaff("Zanele", "Mthembu")
        addStaff("Ayanda", "Zulu")
        openProfile("Zanele Mthembu")
        // The exit button on the profile starts the exit flow at the reasons step.
        driver.click(R.id.btnExit)
        driver.waitForPage(ViewStaffStep3Fragment::class.java)
        // Pressing Next with no reason ticked must give a toast and stay.
        driver.click(R.id.btnNext)
        assertEquals("Please select at least one reason", driver.toast())
        // The reason is ticked by clicking the checkbox in the row whose text contains Relocated.
        inRow<CheckBox>(R.id.rvlist, rowOf(R.id.rvlist, "Relocated"), R.id.chk_reason).performClick()
        driver.type(R.id.txt_comment, "Moved to Durban")
        driver.click(R.id.btnNext)
        // The leaving date is a recent weekday, kept in a variable for the typed field.
        val leaving = daysAgo(2)
        driver.type(R.id.tv_dateofleaving, leaving)
        // Confirming without ticking the declaration gives a toast before the checkbox is set.
        driver.click(R.id.btnConfirm)
        assertEquals("Please read and tick the above checkbox", driver.toast())
        driver.view<CheckBox>(R.id.chk_confirm).isChecked = true
        driver.click(R.id.btnConfirm)
        // The exit confirmation is a dialog; the wait ends once it holds a close button.
        driver.waitFor("the exit confirmation") { driver.dialog()?.findViewById<View>(R.id.btnClose) }
        driver.click(R.id.btnClose)
        driver.waitForPage(MyStaffFragment::class.java)

        // After the exit the server copy must be inactive.
        val saved = staffOnServer(zanele.id!!)
        assertEquals(0, saved.is_active)
        driver.click(R.id.btnViewStaff)
        driver.waitForPage(ViewStaffStep1Fragment::class.java)
        // Waiting for the other staff member's row makes sure the list has loaded before the
        // absence of the exited one is checked.
        rowOf(R.id.rv_staff_list, "Ayanda Zulu")
        // The exited staff member must not be among the list's search results.
        assertTrue(DataManager.staffSearchResults.none { it.id == zanele.id })
    }

    /**
     * Same exit flow as above but with the network off, so the exit must be kept on the device and
     * sent on sync.
     */
    @Test
    fun exitStaffOfflineLeavesTheActiveListAndTheExitReachesTheServerOnSync() {
        myStaff()
        val zanele = addStaff("Zanele", "Mthembu")
        addStaff("Ayanda", "Zulu")
        // the exit reasons, kept on the device as an earlier visit online keeps them
        call<List<Reason>>("the exit reasons") { DataFacade(driver.activity).staffRepository.getStaffExitReason(school, it) }
        // The network is switched off only after the setup staff are saved online.
        driver.network(false)
        openProfile("Zanele Mthembu")
        driver.click(R.id.btnExit)
        driver.waitForPage(ViewStaffStep3Fragment::class.java)
        inRow<CheckBox>(R.id.rvlist, rowOf(R.id.rvlist, "Relocated"), R.id.chk_reason).performClick()
        driver.click(R.id.btnNext)
        driver.type(R.id.tv_dateofleaving, daysAgo(2))
        driver.view<CheckBox>(R.id.chk_confirm).isChecked = true
        // The confirm flow runs as online, minus the validation steps already covered above.
        driver.click(R.id.btnConfirm)
        driver.waitFor("the exit confirmation") { driver.dialog()?.findViewById<View>(R.id.btnClose) }
        driver.click(R.id.btnClose)
        driver.waitForPage(MyStaffFragment::class.java)
        driver.click(R.id.btnViewStaff)
        driver.waitForPage(ViewStaffStep1Fragment::class.java)
        rowOf(R.id.rv_staff_list, "Ayanda Zulu")
        // The list must neither show the exited staff member nor carry an entry without an id.
        assertTrue(DataManager.staffSearchResults.none { it.id == zanele.id || it.id == null })
        // Exactly one pending exit is stored on the device, and it carries the exited staff
        // member's id.
        assertEquals(zanele.id, StaffData(driver.activity).getStaffsLeft(school).single().staff_id)

        // With the network back, sync is opened from the staff section's sync entry and run.
        driver.network(true)
        driver.openSync(R.id.btnMyStaff)
        driver.startSync()
        // After sync the server copy is inactive and the local pending exits are cleared.
        assertEquals(0, staffOnServer(zanele.id!!).is_active)
        assertTrue(StaffData(driver.activity).getStaffsLeft(school).isEmpty())
    }

    // ---- 5. photo and documents ------------------------------------------------------------------

    @Test
    fun photoAndDocumentsAreUploadedAndThenOpenFromTheProfile() {
        // The photo and documents are attached to a freshly added staff member.
        myStaff()
        val thabo = addStaff("Thabo", "Molefe")
        // Both the app's own camera preference and the system CAMERA permission are set, so the
        // camera choice is not stopped by either check.
        with(UserPreference) { UserPreference.instance(driver.activity).permitCamera = true }
        // The permission is granted on the application through its Robolectric shadow.
        shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA)
        openProfile("Thabo Molefe")
        // The activity's shadow records the intents the app starts and lets the test answer them.
        val shadow = shadowOf(driver.activity)
        // The result intent carries a small bitmap under the data extra, the thumbnail form a
        // camera returns.
        fun camera(): Intent = Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        fun answer(data: Intent) {
            // Waits until the app has started an activity for a result, then answers that exact
            // intent.
            val asked = driver.waitFor("the app to ask for a file") { shadow.nextStartedActivityForResult }
            // Delivering RESULT_OK with the given data goes back through the app's own result
            // handling.
            shadow.receiveResult(asked.intent, Activity.RESULT_OK, data)
            driver.idle()
        }
        fun pickCamera() {
            // The picture source dialog is the latest alert dialog; the wait ends only once it is
            // showing.
            val d = driver.waitFor("the picture dialog") { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
            // Item 1 of the dialog's list is clicked, the choice that leads to the camera result
            // answered next.
            shadowOf(d).clickOnItem(1)
            driver.idle()
        }

        // photo
        driver.click(R.id.profile_image)
        // Tapping the profile image uploads the picture, confirmed by its toast.
        pickCamera(); answer(camera())
        driver.waitFor("the photo upload") { driver.toast()?.takeIf { it == "Picture successfully uploaded." } }
        // Form 11
        driver.click(R.id.btnform11)
        // Each document button asks the same way; once uploaded its label turns to a view label,
        // which is what each wait checks.
        pickCamera(); answer(camera())
        driver.waitFor("the Form 11 upload") { driver.view<Button>(R.id.btnform11).text.toString().takeIf { it == "View Form 11" } }
        // qualification
        driver.click(R.id.btnQualification)
        pickCamera(); answer(camera())
        driver.waitFor("the qualification upload") { driver.view<Button>(R.id.btnQualification).text.toString().takeIf { it == "View qualification" } }
        // contract (a PDF)
        val pdf = File(driver.activity.cacheDir, "contract.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") }
        // The contract button goes straight to a file request, so no picture dialog is answered
        // here.
        driver.click(R.id.btnViewContract)
        // The answer carries a file URI as its data instead of a bitmap extra.
        answer(Intent().setData(Uri.fromFile(pdf)))
        driver.waitFor("the contract upload") { driver.view<Button>(R.id.btnViewContract).text.toString().takeIf { it == "View contract" } }

        // The stored photo URL must point at a staff photo file on the server.
        val saved = staffOnServer(thabo.id!!)
        assertTrue(saved.photo_url.contains("/files/staff-photo-"))
        // For each document, the stored URL must be a server file, and tapping the button now
        // opens it rather than uploading.
        for ((button, url) in listOf(R.id.btnform11 to saved.form_11, R.id.btnQualification to saved.qualification_document, R.id.btnViewContract to saved.signed_contract)) {
            assertTrue("stored url $url", url!!.contains("/files/"))
            driver.click(button)
            // The app starts a chooser; the viewing intent it wraps is read from its EXTRA_INTENT
            // extra.
            val chooser = shadow.nextStartedActivity
            val opened = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_VIEW, opened.action)
            // The view intent must target exactly the stored URL.
            assertEquals(url, opened.data.toString())
        }
    }

    // ---- 6. monthly grid -----------------------------------------------------------------------

    @Test
    fun monthlyAttendanceGridShowsTheMonthAndMovesToThePreviousAndNextMonth() {
        // Attendance is recorded in the previous month so this month has none and the previous one
        // has a known count.
        myStaff()
        val bongi = addStaff("Bongi", "Ndlovu")
        val month = SimpleDateFormat("MMMM yyyy", Locale.ENGLISH)
        val now = Calendar.getInstance()
        // Setting the day to 1 before stepping back a month keeps the result in the previous month
        // whatever today's day is.
        val prev = (now.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -1) }
        // Builds a dd-MMM-yyyy date for day d of the previous month from a copy, leaving prev
        // itself unchanged.
        val prevDay = { d: Int -> SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format((prev.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, d) }.time) }
        // Two present days and one absent give 02 and 01 below.
        record(prevDay(10), bongi to 1)
        record(prevDay(11), bongi to 1)
        record(prevDay(12), bongi to 0)
        openProfile("Bongi Ndlovu")
        // The attendance button on the profile opens the monthly grid.
        driver.click(R.id.btnStaffAttendance)
        driver.waitForPage(ViewStaffAttendanceFragmnet::class.java)
        // The grid opens on the current month, shown as full month name and year.
        assertEquals(month.format(now.time), driver.view<TextView>(R.id.display_current_date).text.toString())
        assertEquals("Attendance record of Bongi Ndlovu", driver.shows("Bongi Ndlovu"))
        // A month without records shows a dash rather than a zero count.
        assertEquals("no records this month, so no absence", "-", driver.view<TextView>(R.id.tv_total_absents).text.toString())

        // Stepping back a month must show the recorded month and its totals.
        driver.click(R.id.previous_month)
        driver.waitFor("the previous month") { driver.view<TextView>(R.id.display_current_date).text.toString().takeIf { it == month.format(prev.time) } }
        // Totals are shown with two digits.
        assertEquals("02", driver.view<TextView>(R.id.tv_total_presents).text.toString())
        assertEquals("01", driver.view<TextView>(R.id.tv_total_absents).text.toString())
        // The grid always lays out 42 cells, six weeks of seven days, whatever the month.
        assertEquals(42, driver.view<android.widget.GridView>(R.id.calendar_grid).adapter.count)

        // Stepping forward again returns to the current month, whose present count is a dash once
        // more.
        driver.click(R.id.next_month)
        driver.waitFor("this month again") { driver.view<TextView>(R.id.display_current_date).text.toString().takeIf { it == month.format(now.time) } }
        assertEquals("-", driver.view<TextView>(R.id.tv_total_presents).text.toString())
    }

    // ---- 7. take, view and correct staff attendance ------------------------------------------------

    @Test
    fun takeStaffAttendanceForADateSavesItAndShowsIt() {
        // Two staff members are added so one can be marked present and the other absent.
        myStaff()
        val ann = addStaff("Anele", "Booi")
        val ben = addStaff("Bheki", "Cele")
        // Yesterday or the last weekday before it, so the day can be picked on the calendar.
        val day = daysAgo(1)
        driver.click(R.id.btnRecordStaffAttendence)
        driver.waitForPage(RecordAttendanceFragment::class.java)
        driver.click(R.id.btnTakeAttendance)
        driver.waitForPage(TakeAttendanceFragment::class.java)
        // Picking a day on the take-attendance calendar opens the editable list for that date.
        tapDay(day)
        driver.waitForPage(EditAttendanceFragment::class.java)
        // The page header shows the picked date in dd-MMM-yyyy form.
        assertEquals(day, driver.view<TextView>(R.id.tv_date).text.toString())
        val benBox = inRow<CheckBox>(R.id.rv_staff_list, rowOf(R.id.rv_staff_list, "Bheki Cele"), R.id.chk_staff)
        // Staff start out marked present; clicking the box marks this one absent.
        assertTrue(benBox.isChecked)
        benBox.performClick()                                   // Bheki was away
        // add temporary staff: one name alone is refused, a full name joins the list
        assertTrue(driver.view<View>(R.id.floating_add_button).isShown)
        driver.click(R.id.floating_add_button)
        // The dialog is the one the add button opens.
        val add = driver.waitFor("the temporary staff dialog") { driver.dialog() }
        add.findViewById<EditText>(R.id.txt_learner_name).setText("Thandi")
        // A single name is refused with a toast and the dialog stays open for the second try.
        add.findViewById<View>(R.id.btnAdd).performClick()
        assertEquals("Please specify the full name of the staff", driver.toast())
        add.findViewById<EditText>(R.id.txt_learner_name).setText("Thandi Mokoena")
        add.findViewById<View>(R.id.btnAdd).performClick()
        // Temporary staff are listed with a (T) suffix and start out marked present.
        val temp = inRow<CheckBox>(R.id.rv_staff_list, rowOf(R.id.rv_staff_list, "Thandi Mokoena (T)"), R.id.chk_staff)
        assertTrue(temp.isChecked)
        // Submitting saves every row and shows a confirmation dialog with a close button.
        driver.click(R.id.btnSubmit)
        driver.waitFor("the saved confirmation") { driver.dialog()?.findViewById<View>(R.id.btnClose) }

        // Only rows of the exact day are kept, stored form compared through Utils.formatSysDate.
        val saved = attendanceOn(day).filter { it.day_of_attendance == Utils.formatSysDate(day) }
        assertEquals(1, saved.single { it.staffId == ann.id }.attended)
        assertEquals(0, saved.single { it.staffId == ben.id }.attended)
        // The temporary entry is found by first name and its is_temporary flag of 1.
        assertEquals(1, saved.single { it.staff_first_name == "Thandi" && it.is_temporary == 1 }.attended)
        // Closing the confirmation returns to the take-attendance calendar.
        driver.click(R.id.btnClose)

        // shown: the viewed day lists both with their marks
        driver.waitForPage(TakeAttendanceFragment::class.java)
        // Back from the calendar to the attendance menu, from where the view path opens the same
        // day.
        driver.click(R.id.btnBack)
        driver.waitForPage(RecordAttendanceFragment::class.java)
        driver.click(R.id.btnViewAttendance)
        driver.waitForPage(ViewAttendanceFragment::class.java)
        tapDay(day)
        driver.waitForPage(EditAttendanceFragment::class.java)
        // The same edit page is reused for viewing, and its heading says so.
        assertEquals("View Staff Attendance", driver.view<TextView>(R.id.tv_heading_label).text.toString())
        assertTrue(inRow<CheckBox>(R.id.rv_staff_list, rowOf(R.id.rv_staff_list, "Anele Booi"), R.id.chk_staff).isChecked)
        // The absent staff member's box is shown unchecked.
        assertFalse(inRow<CheckBox>(R.id.rv_staff_list, rowOf(R.id.rv_staff_list, "Bheki Cele"), R.id.chk_staff).isChecked)
    }

    @Test
    fun takeStaffAttendanceOfflineIsKeptOnTheDeviceForSync() {
        // The staff member is added while online, before the network is cut.
        myStaff()
        val dineo = addStaff("Dineo", "Phiri")
        val day = daysAgo(2)
        // With the network off, the submit must save on the device instead.
        driver.network(false)
        driver.click(R.id.btnRecordStaffAttendence)
        driver.waitForPage(RecordAttendanceFragment::class.java)
        driver.click(R.id.btnTakeAttendance)
        driver.waitForPage(TakeAttendanceFragment::class.java)
        tapDay(day)
        driver.waitForPage(EditAttendanceFragment::class.java)
        // One click on the default present box records this staff member as absent.
        inRow<CheckBox>(R.id.rv_staff_list, rowOf(R.id.rv_staff_list, "Dineo Phiri"), R.id.chk_staff).performClick()
        driver.click(R.id.btnSubmit)
        driver.waitFor("the saved confirmation") { driver.dialog()?.findViewById<View>(R.id.btnClose) }
        // The device store holds exactly one row for this staff member, read back directly without
        // sync.
        val kept = StaffData(driver.activity).getStaffAttendance(school).single { it.staffId == dineo.id }
        assertEquals(0, kept.attended)
        // The saved date is in the stored form that Utils.formatSysDate produces.
        assertEquals(Utils.formatSysDate(day), kept.day_of_attendance)
        // The network is switched back on at the end.
        driver.network(true)
    }

    /** Records [staff] absent on [before] and [day], then opens [day] from the attendance view. */
    private fun openAbsentDays(staff: Staff, before: String, day: String) {
        // Both days are saved as absences before the view opens, so the day before already needs a
        // reason.
        record(before, staff to 0)
        record(day, staff to 0)
        driver.click(R.id.btnRecordStaffAttendence)
        driver.waitForPage(RecordAttendanceFragment::class.java)
        // The view path, not the take path, is used to reach a day that already has records.
        driver.click(R.id.btnViewAttendance)
        driver.waitForPage(ViewAttendanceFragment::class.java)
        // The day opens through the calendar like a user's tap.
        tapDay(day)
        driver.waitForPage(EditAttendanceFragment::class.java)
    }

    /** Gives the second reason for the previous working day's absence of [name]; returns its text. */
    private fun giveReason(name: String): String {
        // The reason link in the staff member's row opens the reason page.
        inRow<TextView>(R.id.rv_staff_list, rowOf(R.id.rv_staff_list, name), R.id.tvReason).performClick()
        driver.idle()
        driver.waitForPage(ReasonFragment::class.java)
        // The second option is chosen and its label is read so the caller can compare it with what
        // gets stored.
        driver.view<RadioButton>(R.id.rd_option2).performClick()
        val reason = driver.view<RadioButton>(R.id.rd_option2).text.toString()
        // Submitting returns to the attendance list.
        driver.click(R.id.btnSubmit)
        driver.waitForPage(EditAttendanceFragment::class.java)
        return reason
    }

    @Test
    fun viewAPastDayCorrectItAndRecordTheAbsenceReason() {
        // The test sets up two absent working days, the day and the one before it.
        myStaff()
        val cara = addStaff("Cara", "Dube")
        val day = daysAgo(7)
        // The day before is the previous weekday, so a Monday's reason goes to the Friday.
        val before = workingDayBefore(day)
        openAbsentDays(cara, before, day)
        val box = inRow<CheckBox>(R.id.rv_staff_list, rowOf(R.id.rv_staff_list, "Cara Dube"), R.id.chk_staff)
        // In view mode the box shows the absence and cannot be changed.
        assertFalse(box.isChecked)
        assertFalse(box.isEnabled)
        // correct the day: she was there after all
        driver.click(R.id.floating_edit_button)
        driver.click(R.id.btnNext)
        val editable = inRow<CheckBox>(R.id.rv_staff_list, rowOf(R.id.rv_staff_list, "Cara Dube"), R.id.chk_staff)
        assertTrue(editable.isEnabled)
        // Clicking the box marks the staff member present on the viewed day.
        editable.performClick()

        // the previous working day's absence needs its reason
        val reason = giveReason("Cara Dube")
        // Submit saves both the corrected day and the reason, confirmed by the dialog.
        driver.click(R.id.btnSubmit)
        driver.waitFor("the saved confirmation") { driver.dialog()?.findViewById<View>(R.id.btnClose) }

        // The viewed day now has her present.
        assertEquals(1, attendanceOn(day).single { it.staffId == cara.id && it.day_of_attendance == Utils.formatSysDate(day) }.attended)
        val past = attendanceOn(before).single { it.staffId == cara.id }
        assertEquals(0, past.attended)
        // The day before stays absent and now carries the chosen reason text.
        assertEquals(reason, past.absent_reason)
    }

    @Test
    fun anAbsenceReasonRecordedOfflineIsKeptAndReachesTheServerOnSync() {
        // Same setup as the test above, but the network is cut before the reason is given.
        myStaff()
        val cara = addStaff("Cara", "Dube")
        val day = daysAgo(7)
        val before = workingDayBefore(day)
        openAbsentDays(cara, before, day)
        driver.click(R.id.floating_edit_button)
        driver.click(R.id.btnNext)
        // Only the reason step runs offline; the days were recorded while online.
        driver.network(false)
        val reason = giveReason("Cara Dube")
        // The device holds exactly one pending absence, carrying the chosen reason.
        assertEquals(reason, StaffData(driver.activity).getStaffsAbsent(school).single().absent_reason)

        // After sync the server's row for the day before carries the reason.
        driver.network(true)
        driver.openSync(R.id.btnMyStaff)
        driver.startSync()
        assertEquals(reason, attendanceOn(before).single { it.staffId == cara.id }.absent_reason)
    }

    // ---- 8. teacher assessment -----------------------------------------------------------------

    /** From the staff page, Assess Teacher, past its open-schedule dialog. */
    private fun openAssessTeacher() {
        // The assessment button opens its page, which shows a dialog about the schedule first.
        driver.click(R.id.btnAssessTeacher)
        driver.waitForPage(AssessTeacherFragment::class.java)
        // The schedule must read as open for the run, preview and results paths used below.
        driver.shows("Schedule open")
        // Closing the dialog leaves the assessment menu ready for use.
        driver.click(R.id.btnClose)
    }

    /** From the assessment menu, Run for [name], up to its first of three questions. */
    private fun runAssessmentFor(name: String) {
        // The run button opens the teacher list.
        driver.click(R.id.btnRunTeacherAssessment)
        driver.waitForPage(AssessTeacherListFragment::class.java)
        // Tapping the teacher's name starts the questions for that teacher.
        inRow<TextView>(R.id.rvList, rowOf(R.id.rvList, name), R.id.tvTeacherName).performClick()
        driver.waitForPage(QuestionsNavFragment::class.java)
        // The counter reading 1/3 means the questions have loaded and the first is showing.
        driver.waitFor("the first question") { driver.text(R.id.tv_question_counter).takeIf { it == "1/3" } }
    }

    /**
     * Reads back the saved responses for one staff member from the assessment repository; the
     * first argument is passed as null.
     */
    private fun savedResponses(staff: Staff): List<AssessmentResponse> = call("saved responses") {
        DataFacade(driver.activity).assessmentRepository.getStaffAssessmentResponses(null, listOf(staff.id!!), it)
    }

    @Test
    fun teacherAssessmentOutsideItsWindowShowsTheScheduleDialog() {
        // The calendar events are changed after home loads and before the staff page opens.
        driver.home()
        // Every event with event_type_id 4 is removed, and with them gone the assessment button
        // shows the closed dialog.
        DataManager.calendarEventsList = DataManager.calendarEventsList.filter { it.event_type_id != 4 }
        driver.click(R.id.mystaff)
        driver.waitForPage(MyStaffFragment::class.java)
        driver.click(R.id.btnAssessTeacher)
        // The closed message appears instead of the assessment page.
        driver.shows("Schedule closed")
        driver.click(R.id.btnClose)
        // Closing the dialog leaves the staff page current.
        assertTrue(driver.page is MyStaffFragment)
    }

    @Test
    fun teacherAssessmentPreviewRunProgressResultsAndShare() {
        // Two staff members are added, the second with position id 3.
        myStaff()
        val tumi = addStaff("Tumi", "Sithole")
        addStaff("Vusi", "Cook", position = 3)
        // The assessment page is reached past its open-schedule dialog.
        openAssessTeacher()

        // preview questions by area
        driver.click(R.id.btnPreviewAssessment)
        driver.waitForPage(DevelopmentalAreasFragment::class.java)
        // The first area in the list is opened to show its questions.
        inRow<Button>(R.id.rv_development_area_list, 0, R.id.btn_development_area).performClick()
        driver.waitForPage(QuestionsListFragment::class.java)
        driver.shows("Keeps a daily routine")
        driver.shows("Manages behaviour positively")
        // Two back steps go from the question list through the area list to the assessment menu.
        driver.back()
        driver.back()
        driver.waitForPage(AssessTeacherFragment::class.java)

        // run it for a teacher, a rating per question
        runAssessmentFor("Tumi Sithole")
        // One rating per question: each one is checked, then Next moves to the next question or,
        // after the third, to the results.
        for (rating in listOf(R.id.rd_Excellent, R.id.rd_Proficient, R.id.rd_Excellent)) {
            driver.view<RadioButton>(rating).isChecked = true
            driver.click(R.id.btnNext)
        }
        driver.waitForPage(AssessmentResultStep1Fragment::class.java)
        val saved = savedResponses(tumi)
        // Responses are sorted by question id so the order of the ratings matches the order asked.
        assertEquals(listOf("Excellent", "Proficient", "Excellent"), saved.sortedBy { it.question_id }.map { it.response })
        // Back from the results returns to the questions page, which loads its questions again.
        driver.back()
        driver.waitForPage(QuestionsNavFragment::class.java)
        driver.waitFor("the questions fetched again") { driver.text(R.id.tv_question_counter).takeIf { it == "1/3" } }
        // The block presses back and yields null until the assessment page is current, so back is
        // pressed as many times as needed.
        driver.waitFor("back to the assessment menu") { driver.page as? AssessTeacherFragment ?: run { driver.back(); null } }

        // progress per teacher
        driver.click(R.id.btViewTeacherAssessmentProgress)
        driver.waitForPage(AssessTeacherListFragment::class.java)
        val row = rowOf(R.id.rvList, "Tumi Sithole")
        // With all three questions answered, the row reads as complete.
        assertEquals("Assessment complete", inRow<TextView>(R.id.rvList, row, R.id.tv_total_questions).text.toString())
        driver.back()
        driver.waitForPage(AssessTeacherFragment::class.java)

        // results overall and per area, then share
        driver.click(R.id.btnViewTeacherAssessmentResults)
        driver.waitForPage(AssessTeacherListFragment::class.java)
        inRow<TextView>(R.id.rvList, rowOf(R.id.rvList, "Tumi Sithole"), R.id.tvTeacherName).performClick()
        driver.waitForPage(AssessmentResultStep1Fragment::class.java)
        // Classroom Management 3+2 of 6 = 83, Lesson Planning 3 of 3 = 100; overall the mean, 91
        assertEquals("91%", driver.view<TextView>(R.id.tv_overall_score).text.toString())
        // Share is enabled before sharing and disabled with a new label after.
        assertTrue(driver.view<Button>(R.id.btnShare).isEnabled)
        driver.click(R.id.btnShare)
        // Sharing shows a dialog naming the teacher, closed before the button is checked.
        driver.shows("The assessment result of Tumi Sithole has been shared")
        driver.click(R.id.btnClose)
        assertEquals("Result Shared", driver.view<Button>(R.id.btnShare).text.toString())
        assertFalse(driver.view<Button>(R.id.btnShare).isEnabled)
        // The view link in an area's row opens that area's questions and ratings.
        inRow<TextView>(R.id.rvList, rowOf(R.id.rvList, "Classroom Management"), R.id.tvView).performClick()
        driver.waitForPage(AssessmentResultStep2Fragment::class.java)
        assertEquals("Classroom Management", driver.view<TextView>(R.id.tv_development_area).text.toString())
        // The area page lists its questions.
        driver.shows("Manages behaviour positively")
    }

    @Test
    fun teacherAssessmentWithOnlyTheLastQuestionRatedSavesThatRating() {
        // One teacher is enough to reach the questions.
        myStaff()
        val tumi = addStaff("Tumi", "Sithole")
        openAssessTeacher()
        runAssessmentFor("Tumi Sithole")
        // The first two questions are skipped by pressing Next with no rating.
        driver.click(R.id.btnNext)
        driver.click(R.id.btnNext)
        // Only the last question is rated.
        driver.view<RadioButton>(R.id.rd_Proficient).isChecked = true
        driver.click(R.id.btnNext)
        // The results page opens even with two questions unrated.
        driver.waitForPage(AssessmentResultStep1Fragment::class.java)
        val saved = savedResponses(tumi)
        // Exactly one response is saved, the rating given to the last question.
        assertEquals(listOf("Proficient"), saved.map { it.response })
    }

    @Test
    fun submittingAnAbsenceReasonWithNoChoiceStaysOnTheReasonPage() {
        // Same absent-days setup as the reason tests, on a weekday a week back.
        myStaff()
        val cara = addStaff("Cara", "Dube")
        val day = daysAgo(7)
        openAbsentDays(cara, workingDayBefore(day), day)
        // Edit mode is entered so the reason link is active.
        driver.click(R.id.floating_edit_button)
        driver.click(R.id.btnNext)
        // The reason page is opened for the staff member and left with no option picked.
        inRow<TextView>(R.id.rv_staff_list, rowOf(R.id.rv_staff_list, "Cara Dube"), R.id.tvReason).performClick()
        driver.idle()
        driver.waitForPage(ReasonFragment::class.java)
        // Submitting without a choice must not leave the reason page.
        driver.click(R.id.btnSubmit)
        assertTrue(driver.page is ReasonFragment)
    }
}
