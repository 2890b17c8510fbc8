/*
 * Drives the learners section end to end under Robolectric: each test opens the learners page from
 * home, seeds data through the app's DataFacade repositories, walks the screens with AppDriver
 * clicks, typing and spinner picks, then reads results back from the repositories or from
 * DataManager's shared lists. Repository calls answer through callbacks, so each repository helper
 * keeps the callback's value in a local and hands driver.waitFor a block that yields null until it
 * arrives. The assertions show that row n of the class, age-group and lookup spinners maps to
 * index n−1 of DataManager's lists. The driver is stopped after each test.
 */
package za.org.zalvatro.fragments.MyLearners

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.time.LocalDate
import java.time.YearMonth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import za.org.zalvatro.AppDriver
import za.org.zalvatro.R
import za.org.zalvatro.common.CareGiverStatusType
import za.org.zalvatro.common.Status
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.CareGiver
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.LearnerAttendance
import za.org.zalvatro.data.models.LearnerRelationship
import za.org.zalvatro.data.models.SchoolIncome
import za.org.zalvatro.data.repositories.OfflineRepository.LearnerData
import za.org.zalvatro.fragments.MyLearners.EnrolLearner.EnrollLearnerStep1Fragment
import za.org.zalvatro.fragments.MyLearners.EnrolLearner.EnrollLearnerStep2Fragment
import za.org.zalvatro.fragments.MyLearners.EnrolLearner.EnrollLearnerStep3Fragment
import za.org.zalvatro.fragments.MyLearners.EnrolLearner.EnrollLearnerStep4Fragment
import za.org.zalvatro.fragments.MyLearners.EnrolLearner.EnrollLearnerStep5Fragment
import za.org.zalvatro.fragments.MyLearners.RecordAttendance.EditAttendanceFragment
import za.org.zalvatro.fragments.MyLearners.RecordAttendance.RecordAttendanceFragment
import za.org.zalvatro.fragments.MyLearners.RecordAttendance.TakeAttendanceFragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.EditLearnerFragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewAttendanceFragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLearnerStep1Fragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLearnerStep2Fragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLearnerStep3Fragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLearnerStep4Fragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewPaymentRecordFragment
import za.org.zalvatro.fragments.MyLearners.RecordAttendance.ViewAttendanceFragment as ClassAttendanceFragment

/** MyLearners: each job from the start through HomeScreen's learners tile. */
@RunWith(RobolectricTestRunner::class)
class MyLearnersJobsTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own driver, and
     * stop() below ends it.
     */
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    /**
     * The school id given to every repository call here; the offline test checks that nothing is
     * kept under school + 1.
     */
    private val school = 1
    /**
     * The first day of the month two months back, so a default seeded learner is billed for three
     * months: the start month, last month and this month.
     */
    private val startDay = LocalDate.now().minusMonths(2).withDayOfMonth(1)

    /**
     * Every test calls this first, so each one begins on MyLearnersFragment reached through the
     * home screen's learners tile.
     */
    private fun openLearners() {
        driver.home()
        driver.click(R.id.learners)
        driver.waitForPage(MyLearnersFragment::class.java)
    }

    /** A learner already at the school (class [classIndex] of the list), stored through the app's repository. */
    private fun seedLearner(first: String, last: String = "Dube", dob: String = "10-Mar-2022", classIndex: Int = 0, start: LocalDate = startDay, fee: Int = 500): Learner {
        // Both the enrolment and start dates come from the same start day, formatted by
        // Utils.formatAppDate; the age group is always ageGroupInfoList[1], and only the class
        // varies through classIndex.
        val learner = Learner(first_name = first, last_name = last, date_of_birth = dob, gender = "Male",
            enrolled_at = Utils.formatAppDate(start.toString()), started_on = Utils.formatAppDate(start.toString()),
            enrolled_fees = fee, age_group_info = DataManager.ageGroupInfoList[1], class_info = DataManager.classInfoList[classIndex],
            school = DataManager.schoolInstance.copy(),
            caregivers = mutableListOf(CareGiver(name = "Thandi $last", contact_no = "0821234567").apply {
                // The single caregiver is primary, named "Thandi" plus the last name; the search
                // test reads it back as "Thandi Khumalo".
                status_type = CareGiverStatusType.PRIMARY
                // Relationship index 0 is the value editLearnerKeepsTheCaregiversRelationship
                // expects to survive a save after the list is reordered.
                relationship_type = DataManager.learnerRelationshipList[0]
            }))
        // The repository gives the stored learner, with its id, only through the callback; waitFor
        // returns it once the callback has set it.
        var made: Learner? = null
        DataFacade(driver.activity).learnerRepository.enrolLearner(learner, school) { made = it }
        return driver.waitFor("the seeded learner") { made }
    }

    /** Records a school fee paid today for [learner], as My Business > Record income saves it. */
    private fun pay(learner: Learner, amount: Int) {
        // takeIf turns a false flag into null, so waitFor keeps waiting until the callback has
        // run.
        var paid = false
        // One income row with no discount, received today, so the profile and payment record count
        // it in the current month.
        DataFacade(driver.activity).schoolRepository.recordIncomeFees(school, listOf(SchoolIncome(learner_id = learner.id,
            fee_received = amount, fee_discount = 0, fee_received_on = Utils.today()))) { paid = true }
        driver.waitFor("the payment recorded") { paid.takeIf { it } }
    }

    /**
     * Reads one learner by id from the repository rather than from the screen, so the tests check
     * what was saved, not what is shown.
     */
    private fun stored(id: String): Learner {
        var found: Learner? = null
        DataFacade(driver.activity).learnerRepository.getLearner(school, id) { found = it }
        return driver.waitFor("learner $id from the backend") { found }
    }

    /**
     * The whole school's list; tests pick a learner from it by first name with single, which fails
     * on zero or more than one match.
     */
    private fun allStored(): List<Learner> {
        var found: List<Learner>? = null
        DataFacade(driver.activity).learnerRepository.findLearners(school) { found = it }
        return driver.waitFor("the school's learners") { found }
    }

    /** Lays the window out as the screen would, so spinners hold their selected row's view. */
    private fun layOut() {
        // Measures and lays out the decor view at an exact 1080×1920 size, since a test window is
        // not laid out without it.
        val root = driver.activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    /**
     * Lays out before selecting so the spinner has its views, sets the position without animation,
     * lays out again so the selected row's view is rebuilt, then idles so the app reacts to the
     * selection.
     */
    private fun select(id: Int, position: Int) {
        layOut()
        driver.view<Spinner>(id).setSelection(position, false)
        layOut()
        driver.idle()
    }

    /** From the learners page, View Learner, View All, then the row of [name]. */
    private fun openProfile(name: String, online: Boolean = true): ViewLearnerStep3Fragment {
        // The view-all path lists every learner of the school, so the wanted row is found by first
        // name in DataManager.learnerSearchResults.
        driver.click(R.id.btnViewLearner)
        driver.waitForPage(ViewLearnerStep1Fragment::class.java)
        driver.click(R.id.btnViewAll)
        driver.waitForPage(ViewLearnerStep2Fragment::class.java)
        val row = DataManager.learnerSearchResults.indexOfFirst { it.first_name == name }
        // Fails early with the name if the learner is missing, instead of clicking row -1.
        assertTrue("$name listed", row >= 0)
        clickName(row)
        val profile = driver.waitForPage(ViewLearnerStep3Fragment::class.java)
        // Waits until the profile shows this learner's name, so assertions never read a previous
        // learner's page.
        driver.waitFor("the profile of $name") { driver.view<TextView>(R.id.tv_name).text.toString().takeIf { it.startsWith(name) } }
        // Online, the payment status fills in after the profile loads; offline tests pass false
        // and skip this wait.
        if (online) driver.waitFor("the payment status") { driver.view<TextView>(R.id.total_payment).text.toString().ifEmpty { null } }
        return profile
    }

    /** Clicks the learner's name in row [position] of the results (the name is what takes the click). */
    private fun clickName(position: Int) {
        // The click goes to the row's tv_learner_name view, not to the row itself.
        driver.row(R.id.rv_learners_list, position).findViewById<TextView>(R.id.tv_learner_name).performClick()
        driver.idle()
    }

    /** Taps a day on a MaterialCalendarView, as a person's tap on that day does. */
    private fun tapDay(day: LocalDate) {
        val calendar = driver.view<MaterialCalendarView>(R.id.calendarView)
        // onDateClicked is not public on MaterialCalendarView, so it is fetched by reflection and
        // opened with isAccessible before it is called.
        val onDateClicked = MaterialCalendarView::class.java.getDeclaredMethod("onDateClicked", CalendarDay::class.java, Boolean::class.javaPrimitiveType)
        onDateClicked.isAccessible = true
        // This CalendarDay.from counts months from zero while java.time counts from one, so
        // March's monthValue 3 is passed as 2.
        onDateClicked.invoke(calendar, CalendarDay.from(day.year, day.monthValue - 1, day.dayOfMonth), true)
        driver.idle()
    }

    /** Clicks the checkbox of the attendance row [position]. */
    private fun tickRow(position: Int) {
        // Ticking toggles the row's attended flag: tests tick a present learner to record an
        // absence.
        driver.row(R.id.rv_learners_list, position).findViewById<CheckBox>(R.id.chk_learner).performClick()
        driver.idle()
    }

    private fun submitAttendance() {
        val list = driver.view<RecyclerView>(R.id.rv_learners_list)
        // The submit button sits in the list's last row, so the row index is the adapter's item
        // count minus one.
        driver.row(R.id.rv_learners_list, list.adapter!!.itemCount - 1).findViewById<TextView>(R.id.btnSubmit).performClick()
        driver.idle()
        // The confirmation dialog's box must be checked before Confirm saves; the success message
        // then shows the save went through.
        driver.view<CheckBox>(R.id.chk_confirm).isChecked = true
        driver.click(R.id.btnConfirm)
        driver.shows(driver.activity.getString(R.string.attendance_successfully_added))
    }

    private fun attendanceOn(day: LocalDate): List<LearnerAttendance> {
        var found: List<LearnerAttendance>? = null
        // The same formatted day is passed as both ends of the range, so only that day's records
        // come back.
        val d = Utils.formatAppDate(day.toString())
        // Always the first class, where seeded learners go unless classIndex says otherwise.
        DataFacade(driver.activity).classRepository.getClassAttendance(school, DataManager.classInfoList[0].id!!, d, d) { found = it }
        return driver.waitFor("the attendance of $day") { found }
    }

    /** Fills enrolment step 1 for a girl named [first] Mokoena and goes on to step 2. */
    private fun enrolStep1(first: String) {
        driver.click(R.id.btnEnrollLearner)
        driver.waitForPage(EnrollLearnerStep1Fragment::class.java)
        driver.type(R.id.txtFirstName, first)
        driver.type(R.id.txtLastName, "Mokoena")
        driver.type(R.id.dob, "14-Feb-2022")
        driver.view<RadioButton>(R.id.rd_female).isChecked = true
        // Country and race take row 1 of their spinners; the first name is the only field the
        // step-one test leaves empty.
        select(R.id.countrySpinner, 1)
        select(R.id.raceSpinner, 1)
        driver.click(R.id.btnNext)
    }

    /** Opens the first class's attendance of a past [day] from the attendance page. */
    private fun openPastDay(day: LocalDate) {
        driver.click(R.id.btnRecordAttendence)
        driver.waitForPage(RecordAttendanceFragment::class.java)
        driver.click(R.id.btnViewAttendance)
        driver.waitForPage(ClassAttendanceFragment::class.java)
        // Spinner row 1 is classInfoList[0], the class the seeded learners are in.
        select(R.id.spinner_class, 1)
        tapDay(day)
        // Tapping a day that has attendance opens the editable attendance page for it.
        driver.waitForPage(EditAttendanceFragment::class.java)
    }

    /** Enrols Lerato Mokoena through steps 1, 2, 5, 3, 4 (class and age group in row 2). */
    private fun enrolThroughTheSteps() {
        enrolStep1("Lerato")

        // The flow after step 2 goes to step 5 (doctor), then step 3 (age group and class), then
        // step 4 (summary).
        driver.waitForPage(EnrollLearnerStep2Fragment::class.java)
        driver.type(R.id.primary_txtName, "Palesa Mokoena")
        driver.type(R.id.primary_txtPhone, "0821112222")
        select(R.id.primaryrelationshipSpinner, 1)
        driver.click(R.id.btnNextPrimary)

        driver.waitForPage(EnrollLearnerStep5Fragment::class.java)
        driver.type(R.id.txtDoctorName, "Dr Naidoo")
        driver.click(R.id.btnNext)

        driver.waitForPage(EnrollLearnerStep3Fragment::class.java)
        // Row 2 of each spinner picks ageGroupInfoList[1] and classInfoList[1], as the first
        // enrolment test asserts.
        select(R.id.spinner_assign_age_group, 2)
        select(R.id.spinner_assign_class, 2)
        driver.click(R.id.btnNext)

        driver.waitForPage(EnrollLearnerStep4Fragment::class.java)
        // Step 4 summarises the entry; the learner is saved only after the box is checked and
        // Confirm is clicked.
        driver.shows("Lerato Mokoena")
        driver.view<CheckBox>(R.id.chkConfirm).isChecked = true
        driver.click(R.id.btnConfirm)
        driver.shows(driver.activity.getString(R.string.new_learner_successfully_added))
    }

    // 1. Enrol through steps 1, 2, 5, 3, 4 → saved.
    @Test
    fun enrolLearnerThroughTheFiveSteps() {
        openLearners()
        enrolThroughTheSteps()
        // single also proves the enrolment saved exactly one learner named Lerato.
        val saved = allStored().single { it.first_name == "Lerato" }
        val learner = stored(saved.id!!)
        assertEquals("Mokoena", learner.last_name)
        assertEquals(DataManager.classInfoList[1].id, learner.class_id)
        assertEquals(DataManager.ageGroupInfoList[1].id, learner.age_group_id)
        assertEquals("Dr Naidoo", learner.doctors_name)
        // A completed enrolment is stored as confirmed, is_confirmed equal to 1.
        assertEquals(1, learner.is_confirmed)
        // Only the primary caregiver from step 2 was entered, so exactly one caregiver is stored.
        assertEquals("Palesa Mokoena", learner.caregivers.single().name)
    }

    // 1. Offline: the enrolment is kept on the device, flagged for the next sync, and listed.
    @Test
    fun enrolLearnerOfflineIsKeptForSync() {
        openLearners()
        // The network goes off before any step, so the whole enrolment runs offline and is kept in
        // LearnerData on the device.
        driver.network(false)
        enrolThroughTheSteps()
        val kept = LearnerData(driver.activity).getEnrolledLearners(school).single()
        assertEquals("Lerato Mokoena", "${kept.first_name} ${kept.last_name}")
        assertEquals(DataManager.classInfoList[1].id, kept.class_id)
        assertEquals("Palesa Mokoena", kept.caregivers.single().name)
        // The kept enrolment is filed under its own school: another school id gives an empty list.
        assertTrue(LearnerData(driver.activity).getEnrolledLearners(school + 1).isEmpty())
        driver.click(R.id.btnClose)
        driver.waitForPage(MyLearnersFragment::class.java)
        // Offline there is no payment status to wait for, so the profile is opened with online set
        // to false.
        openProfile("Lerato", online = false)
    }

    // 1. Rules of step 1: a required field left empty gets its message; the same birth date warns.
    @Test
    fun enrolStepOneAsksForTheNameAndWarnsOfTheSameBirthDate() {
        openLearners()
        // This learner's birth date matches the one typed below, which brings up the warning on
        // the second Next.
        seedLearner("Ayanda", dob = "05-May-2022")
        driver.click(R.id.btnEnrollLearner)
        driver.waitForPage(EnrollLearnerStep1Fragment::class.java)
        driver.type(R.id.txtLastName, "Mokoena")
        driver.type(R.id.dob, "05-May-2022")
        driver.view<RadioButton>(R.id.rd_female).isChecked = true
        select(R.id.countrySpinner, 1)
        select(R.id.raceSpinner, 1)
        driver.click(R.id.btnNext)
        // With the first name empty, Next stays on step 1 and sets the required-field error on
        // that field.
        assertEquals(driver.activity.getString(R.string.this_field_is_required), driver.view<EditText>(R.id.txtFirstName).error?.toString())

        driver.type(R.id.txtFirstName, "Lerato")
        driver.click(R.id.btnNext)
        // The warning names the existing learner and the school but still lets the user go on with
        // submit.
        driver.shows("Ayanda Dube with the same date of birth already exists in this school")
        driver.click(R.id.submit)
        driver.waitForPage(EnrollLearnerStep2Fragment::class.java)
    }

    // 2. Find learners by class or name, or view all → list → profile with caregivers.
    @Test
    fun findLearnersAndViewTheProfileWithCaregivers() {
        openLearners()
        seedLearner("Bongani", "Khumalo")
        seedLearner("Zanele", "Nkosi", classIndex = 1)

        driver.click(R.id.btnViewLearner)
        driver.waitForPage(ViewLearnerStep1Fragment::class.java)
        // Lookup row 2 is classInfoList[1], so only Zanele, seeded with classIndex 1, is found.
        select(R.id.spinner_lookup_class, 2)
        driver.click(R.id.btnSearch)
        driver.waitForPage(ViewLearnerStep2Fragment::class.java)
        assertEquals(listOf("Zanele"), DataManager.learnerSearchResults.map { it.first_name })
        driver.back()

        driver.waitForPage(ViewLearnerStep1Fragment::class.java)
        // Row 0 leaves the class open, so the keyword alone filters the list.
        select(R.id.spinner_lookup_class, 0)
        // The lowercase part "khum" still finds Khumalo, so the search matches part of the name
        // regardless of case.
        driver.type(R.id.txtKeyword, "khum")
        driver.click(R.id.btnSearch)
        driver.waitForPage(ViewLearnerStep2Fragment::class.java)
        clickName(0)
        driver.waitForPage(ViewLearnerStep3Fragment::class.java)
        driver.shows("Bongani Khumalo")
        // The caregiver fields fill in after the profile loads, so the name is waited for rather
        // than read at once.
        assertEquals("Thandi Khumalo", driver.waitFor("the primary caregiver") { driver.view<TextView>(R.id.primary_tvName).text.toString().ifEmpty { null } })
        assertEquals("0821234567", driver.view<TextView>(R.id.primary_tvPhone).text.toString())
    }

    // 3. Edit the learner → saved and shown.
    @Test
    fun editLearnerIsSavedAndShown() {
        openLearners()
        val learner = seedLearner("Sizwe")
        openProfile("Sizwe")
        driver.click(R.id.tvEdit)
        driver.waitForPage(EditLearnerFragment::class.java)
        driver.type(R.id.txt_name, "Sipho")
        driver.type(R.id.txt_allergies, "Peanuts")
        driver.click(R.id.btnSave)
        driver.waitForPage(ViewLearnerStep3Fragment::class.java)
        driver.shows("Sipho Dube")
        driver.shows("Peanuts")
        // Checks the stored record, not just the screen, for both changed fields.
        assertEquals("Sipho", stored(learner.id!!).first_name)
        assertEquals("Peanuts", stored(learner.id!!).other_allergies)
    }

    @Test
    fun editLearnerKeepsTheCaregiversRelationship() {
        openLearners()
        val learner = seedLearner("Lwazi")
        // Kept before the list changes, so its id can be compared after saving.
        val mother = DataManager.learnerRelationshipList[0]
        openProfile("Lwazi")
        // An "Other" entry listed ahead of the caregiver's own relationship.
        DataManager.learnerRelationshipList = listOf(LearnerRelationship(9, "Other")) + DataManager.learnerRelationshipList
        // The edit page opens with the reordered list, so each relationship's spinner position
        // moves down by one.
        driver.click(R.id.tvEdit)
        driver.waitForPage(EditLearnerFragment::class.java)
        // Laid out so the relationship spinner holds its row before Save reads it.
        layOut()
        driver.click(R.id.btnSave)
        driver.waitForPage(ViewLearnerStep3Fragment::class.java)
        // Saving without touching the spinner must keep the caregiver's original relationship id,
        // not whatever now sits at the old position.
        assertEquals(mother.id, stored(learner.id!!).caregivers.single().relationship_type?.id)
    }

    // 4. Mark as left (reason, date, confirm) → inactive; re-activate → active again.
    @Test
    fun markLearnerLeftThenReactivate() {
        openLearners()
        val learner = seedLearner("Lwazi")
        openProfile("Lwazi")
        driver.click(R.id.tvMarkLeft)
        driver.waitForPage(ViewLearnerStep4Fragment::class.java)
        // A reason must be picked before Next; markLearnerLeftWithoutAReasonAsksForOne shows what
        // happens without one.
        driver.view<RadioButton>(R.id.rd_option1).performClick()
        driver.click(R.id.btnNext)
        driver.waitFor("the leaving confirmation") { driver.dialog()?.findViewById<CheckBox>(R.id.chk_confirm) }
        driver.view<CheckBox>(R.id.chk_confirm).isChecked = true
        driver.click(R.id.btnConfirm)
        // stored itself waits for the repository; the outer wait repeats the read until is_active
        // becomes 0.
        driver.waitFor("the learner marked as left") { stored(learner.id!!).takeIf { it.is_active == 0 } }

        driver.waitFor("the success dialog") { driver.dialog()?.findViewById<TextView>(R.id.btnClose) }
        driver.click(R.id.btnClose)
        driver.waitForPage(ViewLearnerStep3Fragment::class.java)
        // The status text is compared with what Status.INACTIVE.apply() returns.
        driver.waitFor("left school shown") { driver.view<TextView>(R.id.tv_status).text.toString().takeIf { it == Status.INACTIVE.apply() } }
        driver.click(R.id.tvReactive)
        driver.waitFor("active shown") { driver.view<TextView>(R.id.tv_status).text.toString().takeIf { it == Status.ACTIVE.apply() } }
        // Reactivation is saved as well as shown: the stored learner is active again.
        assertEquals(1, stored(learner.id!!).is_active)
    }

    // 5. Change the learner's photo (camera result) → uploaded and shown.
    @Test
    fun changePhotoFromTheCameraIsUploaded() {
        openLearners()
        val learner = seedLearner("Nandi")
        // Only the app's stored camera flag is set; the system camera permission is still missing
        // here.
        with(UserPreference) { UserPreference.instance(driver.activity).permitCamera = true }
        openProfile("Nandi")
        // The stored flag alone, with the camera permission taken back, asks for it again.
        driver.click(R.id.profile_image)
        // With the flag set but the permission not granted, tapping the photo opens no picture
        // dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA)
        driver.click(R.id.profile_image)
        val picker = ShadowAlertDialog.getLatestAlertDialog() ?: throw AssertionError("no picture dialog")
        // Item 1 of the picture dialog is the camera choice: the next started activity is an image
        // capture.
        shadowOf(picker).clickOnItem(1)
        driver.idle()
        val capture = shadowOf(driver.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        // The photo comes back as a 40×40 bitmap in the result's "data" extra, the way a camera
        // capture returns its thumbnail.
        shadowOf(driver.activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        driver.waitFor("the upload message") { driver.toast()?.takeIf { it == "Picture successfully uploaded." } }
        // The upload sets photo_url both on the stored learner and on DataManager.learnerInstance
        // that the profile uses.
        assertTrue(stored(learner.id!!).photo_url.isNotEmpty())
        assertTrue(DataManager.learnerInstance.photo_url.isNotEmpty())
    }

    // 6. View the learner's monthly attendance, previous and next month.
    @Test
    fun viewMonthlyAttendanceAndMoveBetweenMonths() {
        openLearners()
        val learner = seedLearner("Thabo")
        val today = LocalDate.now()
        var done = false
        // One present record for today is stored directly, so this month shows one present and
        // last month shows none.
        DataFacade(driver.activity).classRepository.recordClassAttendance(listOf(LearnerAttendance(learner.id!!, "Thabo Dube",
            learner.age_group_id!!, learner.class_id!!, today.toString(), 1)), school, learner.class_id!!, Utils.formatAppDate(today.toString())) { done = true }
        driver.waitFor("attendance recorded") { done.takeIf { it } }

        openProfile("Thabo")
        driver.click(R.id.tvViewAttendanceRecord)
        driver.waitForPage(ViewAttendanceFragment::class.java)
        val month = { driver.view<TextView>(R.id.display_current_date).text.toString() }
        // The page shows the month as its full English name and the year.
        val fmt = java.time.format.DateTimeFormatter.ofPattern("MMMM yyyy", java.util.Locale.ENGLISH)
        assertEquals(today.format(fmt), month())
        // One day present is shown padded to two digits as "01".
        assertEquals("01", driver.view<TextView>(R.id.tv_total_presents).text.toString())

        driver.click(R.id.previous_month)
        driver.waitFor("the previous month") { month().takeIf { it == today.minusMonths(1).format(fmt) } }
        // A month with no presents shows "-" rather than zero.
        driver.waitFor("no presents shown") { driver.view<TextView>(R.id.tv_total_presents).text.toString().takeIf { it == "-" } }
        driver.click(R.id.next_month)
        driver.waitFor("this month again") { month().takeIf { it == today.format(fmt) } }
        driver.waitFor("the present shown") { driver.view<TextView>(R.id.tv_total_presents).text.toString().takeIf { it == "01" } }
    }

    // 7. View the payment record and fee history, with the outstanding balance.
    @Test
    fun viewPaymentRecordAndFeeHistory() {
        openLearners()
        val learner = seedLearner("Kagiso")
        pay(learner, 300)

        openProfile("Kagiso")
        // Only R300 of the three months' fees has been paid, so the profile reports the learner as
        // in arrears.
        driver.waitFor("the fee status") { driver.view<TextView>(R.id.total_payment).text.toString().takeIf { it == "In Arrears" } }
        driver.click(R.id.tvViewPaymentRecord)
        driver.waitForPage(ViewPaymentRecordFragment::class.java)
        // Three months at R500 (the start month, last month, this month) less R300 paid.
        driver.shows("Total Outstanding balance: R1200")
        val rows = driver.waitFor("the fee history rows") { driver.view<RecyclerView>(R.id.rvResult).adapter?.itemCount?.takeIf { it > 0 } }
        // One fee-history row for each month since the start.
        assertEquals(3, rows)
    }

    /** The payment record page's rows as shown, most recent first: the paid date, fee due and amount paid. */
    private fun paymentRows(): List<List<String>> {
        val rows = driver.waitFor("the payment record rows") { driver.view<RecyclerView>(R.id.rvResult).adapter?.itemCount?.takeIf { it > 0 } }
        // The three text views of each row are read in order: date, fee due and amount paid.
        return (0 until rows).map { i -> driver.row(R.id.rvResult, i).let { r ->
            listOf(R.id.tv_paidfees_date, R.id.tv_fees, R.id.tv_paidfees).map { r.findViewById<TextView>(it).text.toString() } } }
    }

    // 7. A learner who started over a year ago: one row per month, each in its own year; the payment in this month only.
    @Test
    fun paymentRecordOverAYearShowsEachMonthWithItsYear() {
        openLearners()
        // Starting on the first of the month twelve months back gives thirteen billed months, this
        // one included.
        val learner = seedLearner("Karabo", start = LocalDate.now().minusMonths(12).withDayOfMonth(1), fee = 520)
        pay(learner, 520)

        openProfile("Karabo")
        driver.click(R.id.tvViewPaymentRecord)
        driver.waitForPage(ViewPaymentRecordFragment::class.java)
        val rows = paymentRows()
        // The dates are parsed to year and month, so a month a year back must carry last year, not
        // this year.
        assertEquals((0L..12L).map { YearMonth.now().minusMonths(it) }, rows.map { YearMonth.from(LocalDate.parse(it[0])) })
        // The newest row is this month, dated today, with the R520 fee fully paid.
        assertEquals(listOf(LocalDate.now().toString(), "520", "520"), rows[0])
        // Every earlier month shows nothing paid.
        assertTrue(rows.drop(1).all { it[2] == "0" })
    }

    // 7. Offline, a learner whose fee changed (and who paid, so the record is kept) shows the same rows as online.
    @Test
    fun paymentRecordOfflineShowsEveryFeeAsOnline() {
        openLearners()
        val learner = seedLearner("Refilwe", start = LocalDate.now().minusMonths(3).withDayOfMonth(1), fee = 470)
        var edited: Learner? = null
        // The fee rises from 470 to 490 from the first of last month, so earlier months keep the
        // old fee.
        DataFacade(driver.activity).learnerRepository.editLearner(learner.copy(enrolled_fees = 490,
            effective_fee_date = Utils.formatAppDate(LocalDate.now().minusMonths(1).withDayOfMonth(1).toString())), school) { edited = it }
        driver.waitFor("the fee changed") { edited }
        // Paying keeps the record on the device for the offline check below.
        pay(learner, 490)

        openProfile("Refilwe")
        driver.click(R.id.tvViewPaymentRecord)
        driver.waitForPage(ViewPaymentRecordFragment::class.java)
        val online = paymentRows()
        // Newest first: this month and last month at the new fee, then the two earlier months at
        // 470.
        assertEquals(listOf("490", "490", "470", "470"), online.map { it[1] })

        // The network goes off after the online rows are read, so the page is rebuilt from the
        // device's data.
        driver.network(false)
        driver.back()
        driver.waitForPage(ViewLearnerStep3Fragment::class.java)
        // Waits for the profile's payment status again before reopening the record offline.
        driver.waitFor("the payment status") { driver.view<TextView>(R.id.total_payment).text.toString().ifEmpty { null } }
        driver.click(R.id.tvViewPaymentRecord)
        driver.waitForPage(ViewPaymentRecordFragment::class.java)
        // Offline the rows must match the online rows exactly, fees and payments included.
        assertEquals(online, paymentRows())
    }

    // 8. Take class attendance (class, date, present ticks) → saved and the day shows as taken.
    @Test
    fun takeClassAttendanceWithATemporaryLearner() {
        openLearners()
        seedLearner("Amahle")
        seedLearner("Buhle")
        val today = LocalDate.now()
        driver.click(R.id.btnRecordAttendence)
        driver.waitForPage(RecordAttendanceFragment::class.java)
        driver.click(R.id.btnTakeAttendance)
        driver.waitForPage(TakeAttendanceFragment::class.java)
        select(R.id.spinner_class, 1)
        tapDay(today)
        driver.waitForPage(EditAttendanceFragment::class.java)
        // Seeded learners of the chosen class are listed in order, and each starts as present.
        assertEquals(listOf("Amahle Dube", "Buhle Dube"), DataManager.learnerAttendanceList.map { it.learnerName })
        // Ticking Buhle's row turns that learner absent; Amahle stays present.
        tickRow(1) // Buhle absent

        // The floating button adds a learner who is not enrolled; that learner is listed as
        // present.
        driver.click(R.id.floating_add_button)
        driver.type(R.id.txt_learner_name, "Sipho Mthembu")
        driver.click(R.id.btnAdd)
        driver.waitFor("the temporary learner listed") { DataManager.learnerAttendanceList.firstOrNull { it.learnerName == "Sipho Mthembu" } }
        submitAttendance()

        val saved = attendanceOn(today).associate { it.learnerName to it.attended }
        // The saved records match the ticks: 1 for present, 0 for absent, including the added
        // learner.
        assertEquals(mapOf("Amahle Dube" to 1, "Buhle Dube" to 0, "Sipho Mthembu" to 1), saved)
        // The added learner is also stored as a school learner flagged temporary.
        assertEquals(1, allStored().single { it.first_name == "Sipho" }.is_temporary)
        // The day now counts as taken in the class's attendance summary the calendar shows.
        var summary: List<String>? = null
        val d = Utils.formatAppDate(today.toString())
        DataFacade(driver.activity).classRepository.getClassAttendanceSummary(school, DataManager.classInfoList[0].id!!, d, d) { s -> summary = s.map { it.day_of_attendance } }
        // day_of_attendance may carry more than the day, so it is matched by its leading ISO date.
        assertTrue(driver.waitFor("the summary") { summary }.any { it.startsWith(today.toString()) })
    }

    // 8. View a past day's attendance and correct it.
    @Test
    fun viewAndCorrectPastAttendance() {
        openLearners()
        val learner = seedLearner("Themba")
        // Yesterday, so the calendar opens a past day with records instead of taking new ones.
        val day = LocalDate.now().minusDays(1)
        var done = false
        DataFacade(driver.activity).classRepository.recordClassAttendance(listOf(LearnerAttendance(learner.id!!, "Themba Dube",
            learner.age_group_id!!, learner.class_id!!, day.toString(), 1)), school, learner.class_id!!, Utils.formatAppDate(day.toString())) { done = true }
        driver.waitFor("attendance recorded") { done.takeIf { it } }

        openPastDay(day)
        // The edit button makes the past day's ticks changeable; Next leads to the list of
        // learners.
        driver.click(R.id.floating_edit_button)
        driver.click(R.id.btnNext)
        // Themba was stored present, so the tick turns the record to absent.
        tickRow(0) // Themba was absent after all
        submitAttendance()
        assertEquals(0, attendanceOn(day).single { it.learnerId == learner.id }.attended)
    }

    // 1. An additional caregiver with the first relationship, and a chosen age group with its own fee, are kept after going back a step.
    @Test
    fun enrolKeepsTheAdditionalCaregiverAndTheChosenGroupAndFeeAfterGoingBack() {
        openLearners()
        // Steps past step 1 exactly as the full enrolment does.
        enrolStep1("Naledi")

        driver.waitForPage(EnrollLearnerStep2Fragment::class.java)
        // Only an additional caregiver is entered here, with no primary.
        driver.click(R.id.btnAdditional)
        driver.type(R.id.additional_txtName, "Gogo Mokoena")
        driver.type(R.id.additional_txtPhone, "0823334444")
        // Row 0 of the additional-caregiver spinner is learnerRelationshipList[0], as the last
        // assertion checks.
        select(R.id.additionalrelationshipSpinner, 0)
        driver.click(R.id.btnNextAdditional)

        driver.waitForPage(EnrollLearnerStep5Fragment::class.java)
        driver.click(R.id.btnNext)
        driver.waitForPage(EnrollLearnerStep3Fragment::class.java)
        // Row 3 is ageGroupInfoList[2]; the fee typed next replaces the group's own.
        select(R.id.spinner_assign_age_group, 3)
        select(R.id.spinner_assign_class, 2)
        driver.type(R.id.feetext, "520")
        driver.click(R.id.btnNext)
        driver.waitForPage(EnrollLearnerStep4Fragment::class.java)
        // Going back to step 3 rebuilds its page; the laid-out spinners must still hold the chosen
        // rows.
        driver.back()
        driver.waitForPage(EnrollLearnerStep3Fragment::class.java)
        layOut()
        driver.idle()
        driver.click(R.id.btnNext)

        driver.waitForPage(EnrollLearnerStep4Fragment::class.java)
        driver.view<CheckBox>(R.id.chkConfirm).isChecked = true
        driver.click(R.id.btnConfirm)
        driver.shows(driver.activity.getString(R.string.new_learner_successfully_added))
        val learner = stored(allStored().single { it.first_name == "Naledi" }.id!!)
        assertEquals(DataManager.ageGroupInfoList[2].id, learner.age_group_id)
        assertEquals(520, learner.enrolled_fees)
        // single shows the additional caregiver was stored as the learner's only one.
        assertEquals(DataManager.learnerRelationshipList[0].id, learner.caregivers.single().relationship_type?.id)
    }

    // 4. Next with no leaving reason asks for one.
    @Test
    fun markLearnerLeftWithoutAReasonAsksForOne() {
        openLearners()
        seedLearner("Lindo")
        openProfile("Lindo")
        driver.click(R.id.tvMarkLeft)
        driver.waitForPage(ViewLearnerStep4Fragment::class.java)
        driver.click(R.id.btnNext)
        // Next without a reason leaves the page open and toasts a message that names the learner.
        assertEquals(driver.activity.getString(R.string.please_select_the_reason_why_nmbobo_yandisikela_is_leaving, "Lindo Dube"), driver.toast())
    }

    // 8. A past day whose attendance names a learner the school no longer lists still opens.
    @Test
    fun viewPastAttendanceWithALearnerNoLongerListed() {
        openLearners()
        val learner = seedLearner("Sibusiso")
        val day = LocalDate.now().minusDays(1)
        var done = false
        // The second record names a learner id the school has never stored.
        DataFacade(driver.activity).classRepository.recordClassAttendance(listOf(LearnerAttendance(learner.id!!, "Sibusiso Dube",
            learner.age_group_id!!, learner.class_id!!, day.toString(), 1), LearnerAttendance("gone-1", "Gone Learner",
            learner.age_group_id!!, learner.class_id!!, day.toString(), 1)), school, learner.class_id!!, Utils.formatAppDate(day.toString())) { done = true }
        driver.waitFor("attendance recorded") { done.takeIf { it } }

        openPastDay(day)
        // The page opens and still lists the known learner despite the unknown record.
        assertTrue(DataManager.learnerAttendanceList.any { it.learnerName == "Sibusiso Dube" })
    }
}
