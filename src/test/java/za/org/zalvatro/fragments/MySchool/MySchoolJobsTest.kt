/*
 * Exercises the MySchool jobs end to end under Robolectric: school profile edits, classes,
 * inventory orders, compliance and its checklist, the school calendar, and moving or graduating
 * learners, both online and offline. Each test reaches its page from home through the MySchool
 * tile with an AppDriver and drives the views. It then checks the result on screen and in stored
 * data read through DataFacade repositories, SchoolData or DataManager. Helpers cover repeated
 * steps: opening profile pages or a class, choosing spinner items by label, and adding, viewing
 * and deleting calendar entries through the grid's popup menu. Repository reads here rely on their
 * callbacks having run before the call returns.
 */
package za.org.zalvatro.fragments.MySchool

import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.Fragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import unnamed.OperationsFinancialsHrFragment
import za.org.zalvatro.AppDriver
import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.SchoolCalendarGridViewAdapter
import za.org.zalvatro.data.models.SchoolCalendar
import za.org.zalvatro.fragments.MySchool.SchoolCalendar.ManageCalendarFragment
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.repositories.OfflineRepository.SchoolData
import za.org.zalvatro.data.models.Inventory
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.fragments.MySchool.UpdateClass.MoveEntireClassFragment
import za.org.zalvatro.fragments.MySchool.UpdateClass.MoveLearnersStep1Fragment
import za.org.zalvatro.fragments.MySchool.UpdateClass.MoveLearnersStep2Fragment
import za.org.zalvatro.fragments.MySchool.UpdateAgeGroup.SelectAgeGroupFragment
import za.org.zalvatro.fragments.MySchool.UpdateAgeGroup.MoveAgeGroupStep1Fragment
import za.org.zalvatro.fragments.MySchool.UpdateAgeGroup.MoveAgeGroupStep2Fragment
import za.org.zalvatro.data.models.RegistrationChecklist
import za.org.zalvatro.fragments.MySchool.SchoolProfile.ComplianceFragment
import za.org.zalvatro.fragments.MySchool.SchoolProfile.RegistrationChecklistFragment
import za.org.zalvatro.fragments.MySchool.AddClass.AddClassFragment
import za.org.zalvatro.fragments.MySchool.SchoolProfile.GeneralInfoFragment
import za.org.zalvatro.fragments.MySchool.TrackInventory.InventoryFragment
import za.org.zalvatro.fragments.MySchool.UpdateClass.RenameClassFragment
import za.org.zalvatro.fragments.MySchool.UpdateClass.SelectClassFragment
import za.org.zalvatro.fragments.MySchool.SchoolProfile.SelectActionFragment as ProfileActions
import za.org.zalvatro.fragments.MySchool.UpdateClass.SelectActionFragment as ClassActions

/** The MySchool jobs, each from the start through HomeScreen's MySchool tile. */
@RunWith(RobolectricTestRunner::class)
class MySchoolJobsTest {
    /**
     * A fresh driver is made for each test instance, because JUnit builds one instance per test
     * method.
     */
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    /**
     * Every job starts from home and opens MySchoolFragment through the MySchool tile.
     */
    private fun mySchool() {
        driver.home()
        driver.click(R.id.myschool)
        driver.waitForPage(MySchoolFragment::class.java)
    }

    /** Opens a school-profile page from the MySchool tile. */
    private fun <T : Fragment> profilePage(button: Int, page: Class<T>) {
        mySchool()
        driver.click(R.id.btnViewSchoolProfile)
        driver.waitForPage(ProfileActions::class.java)
        driver.click(button)
        driver.waitForPage(page)
    }

    @Test
    fun generalInfoShowsTheSchoolAndSavesItsEdits() {
        profilePage(R.id.btnGeneral, GeneralInfoFragment::class.java)
        // The first wait holds off the edits until the school has loaded. The second waits for a
        // non-empty learner count, which is filled in separately.
        driver.waitFor("the school's details") { driver.text(R.id.txtSchoolName).takeIf { it == "Sunshine Educare" } }
        driver.waitFor("the learner count") { driver.text(R.id.txtTotalLearners).takeIf { it.isNotEmpty() } }
        assertEquals("12 Main Road, Khayelitsha, Cape Town", driver.text(R.id.address))

        driver.type(R.id.txtSchoolName, "Sunshine Educare North")
        driver.type(R.id.address, "14 Main Road")
        driver.type(R.id.txtTotalCapacity, "55")
        driver.type(R.id.txtTotalClassrooms, "3")
        driver.type(R.id.tvCommencementDate, "01-Feb-2020")
        driver.click(R.id.btnSave)
        // Finding the message view shows the success dialog has appeared. The save is complete
        // once the page returns to the profile actions.
        driver.waitFor("the success dialog") { driver.dialog()?.findViewById<android.widget.TextView>(R.id.tvMessage) }
        driver.waitForPage(ProfileActions::class.java)

        // Reopening the page reloads it, so the checks below see the stored values and not the
        // edited fields.
        driver.click(R.id.btnGeneral)
        driver.waitForPage(GeneralInfoFragment::class.java)
        driver.waitFor("the saved name shown again") { driver.text(R.id.txtSchoolName).takeIf { it == "Sunshine Educare North" } }
        assertEquals("14 Main Road", driver.text(R.id.address))
        assertEquals("55", driver.text(R.id.txtTotalCapacity))
        assertEquals("3", driver.text(R.id.txtTotalClassrooms))
        assertEquals("01-Feb-2020", driver.text(R.id.tvCommencementDate))
    }

    @Test
    fun addClassThenRenameItEverywhereItIsListed() {
        mySchool()
        driver.click(R.id.btnAddClass)
        driver.waitForPage(AddClassFragment::class.java)
        driver.type(R.id.txt_class_name, "Caterpillars")
        driver.click(R.id.btnNext)
        // The add flow needs Next and then Confirm. The dialog with the add-another button marks
        // the save.
        driver.click(R.id.btnConfirm)
        driver.waitFor("the class added") { driver.dialog()?.findViewById<android.view.View>(R.id.btnAnother) }
        // DataManager.classInfoList is the in-memory class list. The new name must already be in
        // it.
        assertTrue(DataManager.classInfoList.any { it.name == "Caterpillars" })
        driver.click(R.id.btnClose)

        driver.click(R.id.nav_myschool)
        driver.waitForPage(MySchoolFragment::class.java)
        driver.click(R.id.btnUpdateClass)
        driver.waitForPage(SelectClassFragment::class.java)
        val spinner = driver.view<Spinner>(R.id.spinner_assign_class)
        // The spinner has no lookup by label, so the first index whose item text equals the class
        // name is chosen.
        val position = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString() == "Caterpillars" }
        spinner.setSelection(position)
        // idle lets the selection listener run before Next reads the chosen class.
        driver.idle()
        driver.click(R.id.btnNext)
        driver.waitForPage(ClassActions::class.java)
        driver.click(R.id.btnRenameClass)
        driver.waitForPage(RenameClassFragment::class.java)
        assertEquals("Caterpillars", driver.text(R.id.txt_class_name))
        driver.type(R.id.txt_class_name, "Dragonflies")
        driver.click(R.id.btnNext)
        driver.click(R.id.btnConfirm)
        driver.waitFor("the rename saved") { driver.dialog()?.findViewById<android.view.View>(R.id.btnClose) }
        assertTrue(DataManager.classInfoList.any { it.name == "Dragonflies" })
        // A rename must replace the old name, not add a second entry.
        assertTrue(DataManager.classInfoList.none { it.name == "Caterpillars" })
    }

    @Test
    fun inventoryOrderQuantitiesAreSavedWhileTheWindowIsOpen() {
        mySchool()
        driver.click(R.id.btnTrackOrder)
        driver.waitForPage(InventoryFragment::class.java)
        // Opening the page must have shown a dialog whose schedule text says the order window is
        // open.
        assertTrue(ShadowDialog.getShownDialogs().any { it.findViewById<android.widget.TextView>(R.id.tv_schedule_open)?.text == "Take Order Inventory Window now open" })
        driver.clickRow(R.id.rvInventoryList, 0)
        // After the first inventory row is clicked, its quantity field is found in the first row
        // of the sub-item list inside that row's view and set to 7.
        driver.row(R.id.rvSubItemList, 0, driver.row(R.id.rvInventoryList, 0)).findViewById<EditText>(R.id.txt_quantity).setText("7")
        driver.click(R.id.btnSubmit)
        driver.waitFor("the saved message") { driver.texts().takeIf { driver.activity.getString(R.string.myschool_inventory_saved) in it } }

        var saved: List<Inventory>? = null
        DataFacade(driver.activity).schoolRepository.getInventories(1) { saved = it }
        // The quantity typed for the first item must come back as rem_quantity of the item coded
        // INV-001.
        assertEquals(7, saved!!.first { it.code == "INV-001" }.rem_quantity)
    }

    @Test
    fun complianceIsSavedAndTheChecklistKeepsItsTicks() {
        profilePage(R.id.btnCompliance, ComplianceFragment::class.java)
        // Waiting for the seeded NPO number makes sure the form is loaded before it is typed over.
        driver.waitFor("the compliance details") { driver.text(R.id.txtNPORegNo).takeIf { it == "123-456 NPO" } }
        driver.type(R.id.txtNPORegNo, "999-000 NPO")
        driver.type(R.id.txtDate, "03-Mar-2021")
        driver.type(R.id.txtAmount, "25")
        driver.click(R.id.btnUpdate_compliance)
        driver.waitFor("the success dialog") { driver.texts().takeIf { "Government Compliance details has been updated successfully" in it } }
        driver.click(R.id.btnClose)
        driver.waitForPage(ProfileActions::class.java)
        driver.click(R.id.btnCompliance)
        driver.waitForPage(ComplianceFragment::class.java)
        driver.waitFor("the saved NPO number shown again") { driver.text(R.id.txtNPORegNo).takeIf { it == "999-000 NPO" } }
        assertEquals("03-Mar-2021", driver.text(R.id.txtDate))
        assertEquals("25", driver.text(R.id.txtAmount))

        driver.click(R.id.tvCheckList)
        driver.waitForPage(RegistrationChecklistFragment::class.java)
        // Row 1 is the second checklist entry. Its checkbox is clicked, then saved through Submit
        // and Confirm.
        driver.clickRow(R.id.rv_registration_checklist, 1)
        driver.row(R.id.rv_registration_checklist, 1).findViewById<CheckBox>(R.id.chk_list).performClick()
        driver.click(R.id.btnSubmit)
        driver.click(R.id.btnConfirm)
        var saved: List<RegistrationChecklist>? = null
        // The repository is read again on each try until checklist item 2 is stored as checked.
        driver.waitFor("the ticks saved") {
            DataFacade(driver.activity).schoolRepository.getRegistrationChecklist(1) { saved = it }
            saved?.firstOrNull { it.checklist_id == 2 && it.is_checked == 1 }
        }
        driver.waitForPage(ComplianceFragment::class.java)
        driver.waitFor("the compliance shown again") { driver.text(R.id.txtNPORegNo).takeIf { it == "999-000 NPO" } }
        // Reopening the checklist after the return to compliance shows the tick comes from stored
        // data.
        driver.click(R.id.tvCheckList)
        driver.waitForPage(RegistrationChecklistFragment::class.java)
        driver.clickRow(R.id.rv_registration_checklist, 1)
        assertTrue(driver.row(R.id.rv_registration_checklist, 1).findViewById<CheckBox>(R.id.chk_list).isChecked)
    }

    @Test
    fun operationsAndFinancialsAreSavedAndShownAgain() {
        profilePage(R.id.btnOperations, OperationsFinancialsHrFragment::class.java)
        // A late fee of 50 marks that the seeded operations data has loaded before the fields are
        // changed.
        driver.waitFor("the school's operations") { driver.text(R.id.txthourlylate).takeIf { it == "50" } }
        assertEquals("06:30", driver.text(R.id.tv_OpeningHours))
        driver.type(R.id.tv_OpeningHours, "07:00")
        driver.type(R.id.tv_ClosingHours_Fri, "15:30")
        driver.type(R.id.tv_OperatingDay, "M, T, W")
        driver.type(R.id.txthourlylate, "60")
        driver.type(R.id.txtunfronfeepaid, "6000")
        driver.type(R.id.txtloanamount, "12000")
        driver.type(R.id.txtmonthlyrepayment, "600")
        driver.type(R.id.txtthreeyrsbelow_learner_fee, "520")
        driver.type(R.id.txtthreeyrsbelow_learner_fee_effective_date, "01-Mar-2027")
        // The page returns to the profile actions after the save. The reopened page below must
        // show every edited value.
        driver.click(R.id.btnUpdate_Operational)
        driver.waitForPage(ProfileActions::class.java)

        driver.click(R.id.btnOperations)
        driver.waitForPage(OperationsFinancialsHrFragment::class.java)
        driver.waitFor("the saved late fee shown again") { driver.text(R.id.txthourlylate).takeIf { it == "60" } }
        assertEquals("07:00", driver.text(R.id.tv_OpeningHours))
        assertEquals("15:30", driver.text(R.id.tv_ClosingHours_Fri))
        assertEquals("M, T, W", driver.text(R.id.tv_OperatingDay))
        assertEquals("6000", driver.text(R.id.txtunfronfeepaid))
        assertEquals("12000", driver.text(R.id.txtloanamount))
        assertEquals("600", driver.text(R.id.txtmonthlyrepayment))
        assertEquals("520", driver.text(R.id.txtthreeyrsbelow_learner_fee))
        assertEquals("01-Mar-2027", driver.text(R.id.txtthreeyrsbelow_learner_fee_effective_date))
    }

    /**
     * Looked up again on each call, because deleting an entry can give the grid a new adapter.
     */
    private fun grid() = driver.view<android.widget.GridView>(R.id.calendar_grid)

    /** The grid's cell at [position], as the grid's adapter makes it. */
    private fun cell(position: Int): android.view.View = grid().adapter.getView(position, null, grid())

    /**
     * A cell's note holds the title of the entry on that day, or is empty when the day is free.
     */
    private fun note(position: Int) = cell(position).findViewById<android.widget.TextView>(R.id.calendar_note).text.toString()

    /** The first two open days from today on (the grid offers no adding before today). */
    private fun openDays(): List<Int> {
        // Each date of the month grid is formatted as year-month-day, passed through
        // Utils.formatAppDate and compared with Utils.today(). The match gives today's cell index.
        val today = (grid().adapter as SchoolCalendarGridViewAdapter).monthlyDates.indexOfFirst { Utils.formatAppDate(java.text.SimpleDateFormat("yyyy-M-d").format(it)) == Utils.today() }
        // Cells from today's index through 41 are scanned in order, and the first two with an
        // empty note are kept. A month with fewer free days gives fewer than two, and the
        // destructuring in the tests then fails.
        return (today..41).filter { note(it).isEmpty() }.take(2)
    }

    private fun menu(item: Int) {
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The tapped cell's popup menu is answered by calling its item listener directly with the
        // chosen item, then queued work runs.
        Shadows.shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        driver.idle()
    }

    /**
     * Reads the stored calendar of school 1; the callback must have run before getCalendar
     * returns, or !! throws.
     */
    private fun savedCalendar(): SchoolCalendar {
        var calendar: SchoolCalendar? = null
        DataFacade(driver.activity).schoolRepository.getCalendar(1) { calendar = it }
        return calendar!!
    }

    /** Adds an entry of [type] titled [title] on the day in [position] through the menu [item], and waits for it on the grid. */
    private fun addOn(position: Int, item: Int, type: String, title: String, description: String) {
        cell(position).performClick()
        menu(item)
        // The entry type is chosen by its spinner label.
        choose(driver.view(R.id.eventTypeSpinner), type)
        // The To date is copied from the From date, so the entry covers the prefilled day only.
        driver.type(R.id.tvToDate, driver.text(R.id.tvFromDate))
        driver.type(R.id.tvFromTime, "08:00")
        driver.type(R.id.tvToTime, "09:00")
        driver.type(R.id.txtDescription, description)
        // The first submit has no title on purpose. It must be refused with the required-field
        // error before the title is typed and the entry confirmed.
        driver.click(R.id.btnSubmit)
        assertEquals("This field is required", driver.view<EditText>(R.id.txtTitle).error?.toString())
        driver.type(R.id.txtTitle, title)
        driver.click(R.id.btnSubmit)
        driver.click(R.id.btnConfirm)
        // The comparison yields true or, through takeIf, null. The wait ends only when the cell's
        // note shows the new title.
        driver.waitFor("\"$title\" on the grid") { (note(position) == title).takeIf { it } }
    }

    /** Views the entry on the day in [position]: its type and description as the view dialog shows them. */
    private fun viewOn(position: Int): Pair<String, String> {
        cell(position).performClick()
        menu(R.id.viewEvent)
        // The view dialog's selected type and description are read before Close dismisses it.
        val shown = driver.view<Spinner>(R.id.eventTypeSpinner).selectedItem.toString() to driver.text(R.id.txtDescription)
        driver.click(R.id.btnClose)
        return shown
    }

    private fun deleteOn(position: Int) {
        // The current adapter is kept so the wait can tell when the grid has been rebuilt after
        // the delete.
        val shown = grid().adapter
        cell(position).performClick()
        menu(R.id.deleteEvent)
        driver.click(R.id.btnConfirm)
        // A different adapter instance shows the grid was redrawn with the entry removed. Only
        // then is the result dialog closed.
        driver.waitFor("the grid shown again") { grid().adapter.takeIf { it !== shown } }
        driver.click(R.id.btnClose)
    }

    @Test
    fun calendarEntriesAreViewedAsAddedThenDeletingAndSubmittingKeepsOneOfEachHoliday() {
        mySchool()
        driver.click(R.id.btnViewSchoolCalendar)
        driver.waitForPage(ManageCalendarFragment::class.java)
        // Both days come from today onward, because the grid does not offer adding before today.
        val (eventDay, holidayDay) = openDays()

        addOn(eventDay, R.id.addEvent, "Parent Meeting", "Parents' evening", "Bring the reports")
        addOn(holidayDay, R.id.markHoliday, "School Holidays", "Staff training", "Closed for training")
        assertEquals("Parent Meeting" to "Bring the reports", viewOn(eventDay))
        assertEquals("School Holidays" to "Closed for training", viewOn(holidayDay))

        // Only the event is deleted before submitting. The saved events must then be empty, and
        // the new holiday must follow the three seeded holidays in the holiday list.
        deleteOn(eventDay)
        driver.click(R.id.btnSubmit)
        driver.click(R.id.btnConfirm)
        driver.waitFor("the calendar submitted") { driver.dialog()?.findViewById<android.widget.TextView>(R.id.tvMessage) }
        val saved = savedCalendar()
        assertEquals(emptyList<String>(), saved.events.map { it.event })
        assertEquals(listOf("Human Rights Day", "Freedom Day", "Christmas Day", "Staff training"), saved.holidays.map { it.event })
    }

    @Test
    fun aTappedTermShowsTheMonthItStartsInAndIsTheTermConfirmed() {
        mySchool()
        driver.click(R.id.btnViewSchoolCalendar)
        val page = driver.waitForPage(ManageCalendarFragment::class.java)
        // Term 1 starts after today's day of the month (on the 31st, in February), so today's day
        // in the month it starts in lies outside it.
        val today = java.time.LocalDate.now()
        // Up to the 30th, Term 1 starts on the next day of March, for example the 16th when today
        // is the 15th. On the 31st it starts on 1 February. Either way, today's day of the month
        // in the start month falls before the term.
        val start = if (today.dayOfMonth < 31) java.time.LocalDate.of(today.year, 3, today.dayOfMonth + 1) else java.time.LocalDate.of(today.year, 2, 1)
        // The page's loaded dataset is changed directly, so the tap below works on these dates
        // without a save.
        page.dataset!!.terms[0].termStart = Utils.formatAppDate(start.toString())
        page.dataset!!.terms[0].termEnd = Utils.formatAppDate(start.plusDays(10).toString())
        driver.click(R.id.tvTerm1)
        // Tapping Term 1 must move the grid to the start month, shown as the English month name
        // and year.
        assertEquals(start.format(java.time.format.DateTimeFormatter.ofPattern("MMMM yyyy", java.util.Locale.ENGLISH)), driver.text(R.id.display_current_date))
        driver.click(R.id.btnSubmit)
        // Submitting must ask to confirm Term 1, the term that was tapped.
        assertEquals("Please confirm calendar Term 1", driver.text(R.id.tvConfirmation))
    }

    @Test
    fun offlineCalendarAddsTwoEventsToTheStoredOneAndDeletesOne() {
        mySchool()
        driver.click(R.id.btnViewSchoolCalendar)
        // The calendar is opened once online before the network is cut. Reopening it offline then
        // loads it from the device.
        driver.waitForPage(ManageCalendarFragment::class.java)
        driver.network(false)
        driver.click(R.id.nav_myschool)
        driver.waitForPage(MySchoolFragment::class.java)
        driver.click(R.id.btnViewSchoolCalendar)
        driver.waitForPage(ManageCalendarFragment::class.java)
        val (first, second) = openDays()

        addOn(first, R.id.addEvent, "Outing", "Zoo trip", "")
        addOn(second, R.id.addEvent, "Outing", "Beach trip", "")
        assertEquals("Zoo trip", note(first))
        // The offline grid must still carry the seeded holidays alongside the new entries.
        assertTrue((grid().adapter as SchoolCalendarGridViewAdapter).holidays.any { it.event == "Christmas Day" })
        val saved = savedCalendar()
        // The stored calendar keeps its 4 terms, and the two offline events in the order they were
        // added.
        assertEquals(4, saved.terms.size)
        assertEquals(listOf("Zoo trip", "Beach trip"), saved.events.map { it.event })

        deleteOn(first)
        // After the delete the day's note is empty and only the other event is left in store.
        assertEquals("", note(first))
        assertEquals(listOf("Beach trip"), savedCalendar().events.map { it.event })
    }

    @Test
    fun inventoryWithNoOpenWindowShowsTheClosedDialog() {
        val seed = java.io.File.createTempFile("seed", ".json")
        // A temporary copy of the stub server's seed is written with each event_type_id of 17
        // changed to 99. It is then passed to the start-up through the backend.seed property.
        seed.writeText(java.io.File("stubs/server/seed.json").readText().replace("\"event_type_id\": 17", "\"event_type_id\": 99"))
        System.setProperty("backend.seed", seed.path)
        try {
            mySchool()
        } finally {
            System.clearProperty("backend.seed")
        }
        driver.click(R.id.btnTrackOrder)
        // With that seed, opening the inventory must show the window-closed dialog, and closing it
        // must leave MySchool showing.
        driver.waitFor("the window-closed dialog") { driver.texts().takeIf { "Take Order Inventory Window now closed" in it } }
        driver.click(R.id.btnClose)
        assertTrue(driver.page is MySchoolFragment)
    }

    /** Enrols learners of class [classId] (age group 2) through the app's own learner repository. */
    private fun enrol(classId: String, vararg names: String): List<String> = names.map { name ->
        var id: String? = null
        DataFacade(driver.activity).learnerRepository.enrolLearner(Learner(first_name = name, last_name = "Test", gender = "Female",
            date_of_birth = "10-Jan-2023", age_group_info = AgeGroupInfo(id = 2), class_info = ClassInfo(id = classId)), 1) { id = it.id }
        id!!
    }

    private fun learner(id: String): Learner {
        var found: Learner? = null
        // Reads learner [id] of school 1 fresh from the repository, so the checks see stored class
        // and status values.
        DataFacade(driver.activity).learnerRepository.getLearner(1, id) { found = it }
        return found!!
    }

    /**
     * Opens Update class from the MySchool nav item, picks the class by its label, and stops on
     * the class action list.
     */
    private fun openClass(name: String) {
        driver.click(R.id.nav_myschool)
        driver.waitForPage(MySchoolFragment::class.java)
        driver.click(R.id.btnUpdateClass)
        driver.waitForPage(SelectClassFragment::class.java)
        val spinner = driver.view<Spinner>(R.id.spinner_assign_class)
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString() == name })
        driver.idle()
        driver.click(R.id.btnNext)
        driver.waitForPage(ClassActions::class.java)
    }

    /** Renames class [from] to [to] through Update class > Rename, up to the saved dialog. */
    private fun rename(from: String, to: String) {
        openClass(from)
        driver.click(R.id.btnRenameClass)
        driver.waitForPage(RenameClassFragment::class.java)
        driver.type(R.id.txt_class_name, to)
        driver.click(R.id.btnNext)
        driver.click(R.id.btnConfirm)
        // Finding the close button marks the rename dialog. The caller closes it.
        driver.waitFor("$from renamed") { driver.dialog()?.findViewById<android.view.View>(R.id.btnClose) }
    }

    private fun choose(spinner: Spinner, name: String) {
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString() == name })
        driver.idle()
    }

    @Test
    fun moveSelectedLearnersThenTheWholeClassThenGraduateIt() {
        driver.home()
        // Both learners start in class 101, which appears under its name Sunflowers.
        val (ayanda, bongi) = enrol("101", "Ayanda", "Bongi")

        openClass("Sunflowers")
        driver.click(R.id.btnMoveLearners)
        driver.waitForPage(MoveLearnersStep1Fragment::class.java)
        // The first row is ticked. With two learners listed, row 2 is the footer holding Next.
        driver.row(R.id.rvlist, 0).findViewById<CheckBox>(R.id.chk_learner).performClick()
        driver.row(R.id.rvlist, 2).findViewById<android.view.View>(R.id.btnNext).performClick()
        driver.waitForPage(MoveLearnersStep2Fragment::class.java)
        // On step 2 the footer is row 1. Its spinner picks the target class and its Next moves on.
        val footer = driver.row(R.id.rvlist, 1)
        choose(footer.findViewById(R.id.spinner_assign_class), "Butterflies")
        footer.findViewById<android.view.View>(R.id.btnNext).performClick()
        driver.idle()
        driver.click(R.id.btnConfirm)
        // Only the ticked learner moves, to 102, the id of the class labelled Butterflies. The
        // other learner stays in 101.
        driver.waitFor("the move saved") { learner(ayanda).class_id.takeIf { it == "102" } }
        assertEquals("101", learner(bongi).class_id)

        openClass("Butterflies")
        driver.click(R.id.btnMoveEntireClass)
        driver.waitForPage(MoveEntireClassFragment::class.java)
        // Moving the whole class back must return the learner to 101. Graduating Sunflowers then
        // must mark both learners as graduated.
        driver.view<android.widget.RadioButton>(R.id.rd_option_class).isChecked = true
        choose(driver.view(R.id.spinner_assign_class), "Sunflowers")
        driver.click(R.id.btnNext)
        driver.click(R.id.btnConfirm)
        driver.waitFor("the class moved") { learner(ayanda).class_id.takeIf { it == "101" } }

        openClass("Sunflowers")
        driver.click(R.id.btnMoveEntireClass)
        driver.waitForPage(MoveEntireClassFragment::class.java)
        driver.view<android.widget.RadioButton>(R.id.rd_option_graduate).isChecked = true
        driver.click(R.id.btnNext)
        driver.click(R.id.btnConfirm)
        driver.waitFor("the class graduated") { learner(ayanda).takeIf { it.is_graduated == 1 } }
        assertEquals(1, learner(bongi).is_graduated)
    }

    @Test
    fun moveLearnersToAnotherAgeGroup() {
        driver.home()
        // With one learner listed, the footer with Next is row 1 on both steps.
        val (ayanda) = enrol("101", "Ayanda")
        driver.click(R.id.myschool)
        driver.waitForPage(MySchoolFragment::class.java)
        driver.click(R.id.btnUpdateAgeGroups)
        driver.waitForPage(SelectAgeGroupFragment::class.java)
        choose(driver.view(R.id.spinner_assign_class), "2-3 years")
        driver.click(R.id.btnNext)
        driver.waitForPage(MoveAgeGroupStep1Fragment::class.java)
        driver.row(R.id.rvlist, 0).findViewById<CheckBox>(R.id.chk_learner).performClick()
        driver.row(R.id.rvlist, 1).findViewById<android.view.View>(R.id.btnNext).performClick()
        driver.waitForPage(MoveAgeGroupStep2Fragment::class.java)
        val footer = driver.row(R.id.rvlist, 1)
        choose(footer.findViewById(R.id.spinner_assign_class), "3-4 years")
        footer.findViewById<android.view.View>(R.id.btnNext).performClick()
        driver.idle()
        driver.click(R.id.btnConfirm)
        // Choosing "3-4 years" must store age group id 3 for the learner.
        driver.waitFor("the age group saved") { learner(ayanda).age_group_id.takeIf { it == 3 } }
    }

    @Test
    fun generalInfoShowsTheAgeCountsOffline() {
        driver.home()
        enrol("101", "Ayanda")
        driver.network(false)
        driver.click(R.id.myschool)
        driver.waitForPage(MySchoolFragment::class.java)
        driver.click(R.id.btnViewSchoolProfile)
        driver.waitForPage(ProfileActions::class.java)
        driver.click(R.id.btnGeneral)
        driver.waitForPage(GeneralInfoFragment::class.java)
        driver.waitFor("the learner count") { driver.text(R.id.txtTotalLearners).takeIf { it == "1" } }
        assertEquals("1", driver.text(R.id.tv_2to3belowId))
        assertEquals("0", driver.text(R.id.tv_3to4belowId))
    }

    @Test
    fun offlineAddedAndRenamedClassesReachTheServerOnSync() {
        mySchool()
        driver.network(false)
        driver.click(R.id.btnAddClass)
        driver.waitForPage(AddClassFragment::class.java)
        driver.type(R.id.txt_class_name, "Ladybirds")
        driver.click(R.id.btnNext)
        driver.click(R.id.btnConfirm)
        driver.waitFor("the class added offline") { driver.dialog()?.findViewById<android.view.View>(R.id.btnAnother) }
        // A class added offline is stored on the device as a new class for school 1.
        assertEquals(listOf("Ladybirds"), SchoolData(driver.activity).getNewClasses(1).map { it.name })
        driver.click(R.id.btnClose)

        rename("Ladybirds", "Sunbeams")
        // Renaming a class that exists only on the device changes its new-class record. It adds no
        // edited-class record, and the in-memory list shows the new name.
        assertEquals(listOf("Sunbeams"), SchoolData(driver.activity).getNewClasses(1).map { it.name })
        assertTrue(SchoolData(driver.activity).getEditedClasses(1).isEmpty())
        assertTrue(DataManager.classInfoList.any { it.name == "Sunbeams" })
        driver.click(R.id.btnClose)

        // The seeded class is renamed while still offline. Sync then runs after the network
        // returns.
        rename("Sunflowers", "Marigolds")
        driver.click(R.id.btnClose)
        driver.network(true)
        driver.openSync(R.id.btnMySchool)
        driver.startSync()
        var lists: za.org.zalvatro.data.DataLists? = null
        DataFacade(driver.activity).schoolRepository.getDataLists(1) { lists = it }
        // After sync, the server's list holds the renamed seeded class, the untouched one and the
        // renamed offline class, in that order.
        assertEquals(listOf("Marigolds", "Butterflies", "Sunbeams"), lists!!.classes.map { it.name })
    }

    @Test
    fun aChecklistSaveThatFailsStaysOnTheChecklist() {
        profilePage(R.id.btnCompliance, ComplianceFragment::class.java)
        driver.click(R.id.tvCheckList)
        driver.waitForPage(RegistrationChecklistFragment::class.java)
        driver.clickRow(R.id.rv_registration_checklist, 1)
        // The driver is stopped before the submit so the save fails. The test then expects an
        // error toast and the checklist still showing.
        driver.stop()
        driver.click(R.id.btnSubmit)
        driver.click(R.id.btnConfirm)
        driver.waitFor("the error") { driver.toast() }
        driver.settle()
        assertTrue(driver.page is RegistrationChecklistFragment)
    }

    @Test
    fun generalInfoSavesWithAnEmptyCapacity() {
        profilePage(R.id.btnGeneral, GeneralInfoFragment::class.java)
        driver.waitFor("the school's details") { driver.text(R.id.txtSchoolName).takeIf { it == "Sunshine Educare" } }
        driver.waitFor("the learner count") { driver.text(R.id.txtTotalLearners).takeIf { it.isNotEmpty() } }
        driver.type(R.id.txtTotalCapacity, "")
        driver.click(R.id.btnSave)
        driver.waitFor("the success dialog") { driver.dialog()?.findViewById<android.widget.TextView>(R.id.tvMessage) }
        driver.waitForPage(ProfileActions::class.java)
    }

    @Test
    fun complianceWithADecimalAmountAsksForAWholeNumber() {
        profilePage(R.id.btnCompliance, ComplianceFragment::class.java)
        driver.waitFor("the compliance details") { driver.text(R.id.txtNPORegNo).takeIf { it == "123-456 NPO" } }
        // A decimal amount must be refused with the field error, without leaving the page.
        driver.type(R.id.txtAmount, "12.5")
        driver.click(R.id.btnUpdate_compliance)
        assertEquals("Enter a whole number", driver.view<EditText>(R.id.txtAmount).error?.toString())
        assertTrue(driver.page is ComplianceFragment)
    }

    @Test
    fun operationsSaveWithTheLoanUpfrontFeeLearnerFeeAndOperatingDaysCleared() {
        profilePage(R.id.btnOperations, OperationsFinancialsHrFragment::class.java)
        driver.waitFor("the school's operations") { driver.text(R.id.txthourlylate).takeIf { it == "50" } }
        driver.type(R.id.txtloanamount, "")
        driver.type(R.id.txtunfronfeepaid, "")
        driver.type(R.id.txtthreeyrsbelow_learner_fee, "")
        driver.type(R.id.tv_OperatingDay, "")
        // Cleared fields must save. Operating days are stored as an empty string, and the loan,
        // upfront fee and fee for the group with max age 3 are stored as 0.
        driver.click(R.id.btnUpdate_Operational)
        driver.waitForPage(ProfileActions::class.java)
        assertEquals("", DataManager.schoolInstance.operating_days)
        assertEquals(0, DataManager.schoolInstance.franchiseeDetails?.value_of_loan)
        assertEquals(0, DataManager.schoolInstance.franchiseeDetails?.upfront_fee)
        assertEquals(0, DataManager.schoolInstance.schoolFees?.first { it.max_age == 3 }?.fees)
    }
}
