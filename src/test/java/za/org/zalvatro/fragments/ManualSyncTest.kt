/*
 * Drives the whole app under Robolectric through AppDriver. It checks that records written while
 * the network is off are kept on the device and delivered once by each module's Sync dialog. A
 * test reaches home, switches connectivity with driver.network, and writes through DataFacade
 * repositories or by clicking through screens. It then opens a module's sync dialog, starts the
 * run and closes the success prompt before opening the next module. Results are read back through
 * the same repositories: online for the server's copy, offline for the device's. A last test
 * checks that the local database opens after its stored schema version is lowered.
 */
package za.org.zalvatro.fragments

import android.widget.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import za.org.zalvatro.AppDriver
import za.org.zalvatro.R
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataLists
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.OtherExpense
import za.org.zalvatro.data.models.OtherIncome
import za.org.zalvatro.data.models.SchoolIncomeSummary
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.data.models.StaffLeft
import za.org.zalvatro.data.repositories.OfflineRepository.StaffData
import za.org.zalvatro.data.sqlite.LocalDB
import za.org.zalvatro.fragments.MyLearners.MyLearnersFragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLearnerStep1Fragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLearnerStep2Fragment
import za.org.zalvatro.fragments.MyStaff.MyStaffFragment
import za.org.zalvatro.fragments.MyStaff.ViewStaff.ViewStaffStep1Fragment
import za.org.zalvatro.common.Utils
import java.util.Calendar

/** Offline writes (as the screens make them with the network off) reach the backend through the Sync screen. */
@RunWith(RobolectricTestRunner::class)
class ManualSyncTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own driver, which stop()
     * shuts down afterwards.
     */
    private val driver = AppDriver()
    /**
     * A getter, so the id is read at each use after the test has reached home, not when the
     * instance is built. The !! throws if the school has no id by then.
     */
    private val schoolId get() = DataManager.schoolInstance.id!!

    @After
    fun stop() = driver.stop()

    @Test
    fun offlineRecordsReachTheBackendAndTheSyncTimeIsStored() {
        driver.home()
        // The four writes below are made with the network off, so each has to wait on the device
        // for a sync.
        driver.network(false)
        DataFacade(driver.activity).learnerRepository.enrolLearner(Learner(first_name = "Sipho", last_name = "Offline", date_of_birth = "05-Mar-2022",
            started_on = "10-Jan-2026", age_group_id = DataManager.ageGroupInfoList.first().id, class_id = DataManager.classInfoList.first().id), schoolId) {}
        DataFacade(driver.activity).staffRepository.enrolStaff(Staff(first_name = "Zanele", last_name = "Offline", started_on = "10-Jan-2026"), schoolId) {}
        DataFacade(driver.activity).classRepository.addClass(ClassInfo(name = "Offline Owls"), schoolId) {}
        DataFacade(driver.activity).schoolRepository.recordIncomePlus(schoolId, listOf(OtherIncome("Subsidy", 1000, Utils.today()))) {}
        driver.network(true)

        driver.openSync(R.id.btnMyLearners)
        // Only the learner module's pending count is checked here: one offline learner gives a
        // count of 1.
        assertTrue(driver.texts().contains("1 pending offline data"))
        driver.startSync()
        // A finished run stores the learners' last sync time in user preferences.
        assertNotNull(with(UserPreference) { UserPreference.instance(driver.app).learners_last_synced_at })
        var learners: List<Learner> = emptyList()
        DataFacade(driver.activity).learnerRepository.findLearners(schoolId) { learners = it }
        assertEquals(1, learners.count { it.last_name == "Offline" })

        // Closes the success prompt that startSync leaves open before the staff module's dialog is
        // opened.
        driver.dialog()!!.dismiss()
        driver.openSync(R.id.btnMyStaff)
        driver.startSync()
        var staff: List<Staff> = emptyList()
        DataFacade(driver.activity).staffRepository.findStaffs(schoolId) { staff = it }
        assertEquals(1, staff.count { it.last_name == "Offline" })

        driver.dialog()!!.dismiss()
        driver.openSync(R.id.btnMyBusiness)
        driver.startSync()
        var income: SchoolIncomeSummary? = null
        DataFacade(driver.activity).schoolRepository.getIncomeSummary(schoolId, Calendar.getInstance().get(Calendar.YEAR)) { income = it }
        // The 1000 subsidy recorded offline now shows in this year's actual income breakdown.
        assertEquals(1000f, income!!.actual.breakup.subsidy)

        driver.dialog()!!.dismiss()
        driver.openSync(R.id.btnMySchool)
        driver.startSync()
        var lists: DataLists? = null
        DataFacade(driver.activity).schoolRepository.getDataLists(schoolId) { lists = it }
        assertEquals(1, lists!!.classes.count { it.name == "Offline Owls" })
    }

    /** Runs Sync of [module] through to its success prompt, then closes the prompt. */
    private fun sync(module: Int) {
        driver.openSync(module)
        driver.startSync()
        // The prompt is closed so that the next openSync starts from a screen with no dialog over
        // it.
        driver.dialog()!!.dismiss()
    }

    @Test
    fun aSecondSyncSendsNothingTheFirstSent() {
        driver.home()
        val facade = DataFacade(driver.activity)
        // The learner and the staff member are enrolled online so that they already have ids. Only
        // the later changes, including marking both as left, are made offline.
        var learner: Learner? = null
        facade.learnerRepository.enrolLearner(Learner(first_name = "Lwazi", last_name = "Leaving", date_of_birth = "05-Mar-2022", started_on = "10-Jan-2026",
            age_group_id = DataManager.ageGroupInfoList.first().id, class_id = DataManager.classInfoList.first().id), schoolId) { learner = it }
        var staff: Staff? = null
        facade.staffRepository.enrolStaff(Staff(first_name = "Zola", last_name = "Leaving", started_on = "10-Jan-2026"), schoolId) { staff = it }
        driver.network(false)
        facade.schoolRepository.recordIncomePlus(schoolId, listOf(OtherIncome("Subsidy", 1000, Utils.today()))) {}
        facade.schoolRepository.recordExpensePlus(schoolId, listOf(OtherExpense("Rent", 250, Utils.today()))) {}
        facade.classRepository.addClass(ClassInfo(name = "Offline Owls"), schoolId) {}
        facade.learnerRepository.markLearnerLeft(schoolId, learner!!.id!!, "Relocated", Utils.today()) {}
        facade.staffRepository.markStaffLeft(schoolId, staff!!.id!!, listOf(StaffLeft(staff!!.id!!, "1", "Moved", Utils.formatSysDate(Utils.today())))) {}
        driver.network(true)

        // For each module: sync once, reopen the dialog and expect no pending line, then run and
        // close a second sync. If the second run resent records, the totals checked after the loop
        // would double.
        for (module in listOf(R.id.btnMyLearners, R.id.btnMyStaff, R.id.btnMyBusiness, R.id.btnMySchool)) {
            sync(module)
            driver.openSync(module)
            // The regex matches any count, so an empty list means no pending line is shown at all.
            assertEquals(emptyList<String>(), driver.texts().filter { it.matches(Regex("\\d+ pending offline data")) })
            driver.startSync()
            driver.dialog()!!.dismiss()
        }
        // The staff-left records queued offline are no longer held on the device after the sync.
        assertTrue(StaffData(driver.activity).getStaffsLeft(schoolId).isEmpty())
        var income: SchoolIncomeSummary? = null
        facade.schoolRepository.getIncomeSummary(schoolId, Calendar.getInstance().get(Calendar.YEAR)) { income = it }
        // The total is still 1000 and not 2000, so the subsidy was sent by only one of the two
        // runs.
        assertEquals(1000f, income!!.actual.breakup.subsidy)
    }

    @Test
    fun offlineEnrolmentAndRegistrationSurviveAnOnlineListAndReachTheServerOnce() {
        driver.home()
        val facade = DataFacade(driver.activity)
        driver.network(false)
        facade.learnerRepository.enrolLearner(Learner(first_name = "Sipho", last_name = "Offline", date_of_birth = "05-Mar-2022",
            started_on = "10-Jan-2026", age_group_id = DataManager.ageGroupInfoList.first().id, class_id = DataManager.classInfoList.first().id), schoolId) {}
        // enrolLearnerTemp takes one full-name string. The final check expects first name Thabo
        // and last name Offline from it.
        facade.learnerRepository.enrolLearnerTemp("Thabo Offline", null, schoolId, DataManager.ageGroupInfoList.first().id!!, DataManager.classInfoList.first().id!!) {}
        facade.staffRepository.enrolStaff(Staff(first_name = "Zanele", last_name = "Offline", started_on = "10-Jan-2026"), schoolId) {}
        driver.network(true)

        // the online lists (the server has none of the three yet): My learners > View learner >
        // View all, then My staff > View staff
        driver.click(R.id.nav_learners)
        driver.waitForPage(MyLearnersFragment::class.java)
        driver.click(R.id.btnViewLearner)
        driver.waitForPage(ViewLearnerStep1Fragment::class.java)
        driver.click(R.id.btnViewAll)
        // The wait ends on the list page or on a "No learner found" toast, so it passes whether or
        // not the server returns learners.
        driver.waitFor("the online learner list") { driver.page as? ViewLearnerStep2Fragment ?: driver.toast()?.takeIf { it.startsWith("No learner found") } }
        driver.click(R.id.nav_mystaff)
        driver.waitForPage(MyStaffFragment::class.java)
        driver.click(R.id.btnViewStaff)
        driver.waitFor("the online staff list") { driver.page as? ViewStaffStep1Fragment ?: driver.toast()?.takeIf { it == "No staff record found" } }

        // Each module is synced twice, so a record sent again by the second run would show up as a
        // duplicate below.
        repeat(2) {
            sync(R.id.btnMyLearners)
            sync(R.id.btnMyStaff)
        }
        // the server and, offline, the device each hold one copy of each
        for (online in listOf(true, false)) {
            driver.network(online)
            var learners: List<Learner> = emptyList()
            facade.learnerRepository.findLearners(schoolId) { learners = it }
            assertEquals(listOf("Sipho", "Thabo"), learners.filter { it.last_name == "Offline" }.map { it.first_name }.sorted())
            var staff: List<Staff> = emptyList()
            facade.staffRepository.findStaffs(schoolId) { staff = it }
            assertEquals(listOf("Zanele"), staff.filter { it.last_name == "Offline" }.map { it.first_name })
        }
    }

    @Test
    fun afterACancelledRunTheFirstStartInAnotherModuleSyncs() {
        driver.home()
        driver.openSync(R.id.btnMyBusiness)
        val business = driver.dialog()!!
        // Start, then Stop at once
        driver.view<Button>(R.id.btnSync).apply { performClick(); performClick() }
        // The cancelled prompt is told apart from the sync dialog because it has no btnSync. It is
        // closed, and then the business dialog under it is closed too.
        driver.waitFor("the cancelled prompt") { driver.dialog()?.takeIf { it.findViewById<Button>(R.id.btnSync) == null } }.dismiss()
        business.dismiss()

        driver.click(R.id.btnMySchool)
        // Waits until a dialog with a start button is showing before trying to start.
        driver.waitFor("the sync dialog") { driver.dialog()?.findViewById<Button>(R.id.btnSync) }
        driver.startSync()
        // A stored school sync time shows that the first start in this other module carried the
        // run through.
        assertNotNull(with(UserPreference) { UserPreference.instance(driver.app).school_last_synced_at })
    }

    @Test
    fun startIsDisabledOffline() {
        driver.home()
        driver.network(false)
        driver.openSync(R.id.btnMyStaff)
        // With no network the start button is disabled, so no run can begin.
        assertFalse(driver.view<Button>(R.id.btnSync).isEnabled)
    }

    @Test
    fun theLocalStoreOpensAfterAVersionBump() {
        driver.home()
        // an install made by the previous version: same tables, older version number
        LocalDB(driver.app).writableDatabase.use { it.version = 1 }
        LocalDB(driver.app).readableDatabase.use { assertEquals(2, it.version) }
    }
}
