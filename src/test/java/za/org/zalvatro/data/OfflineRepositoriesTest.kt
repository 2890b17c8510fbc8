package za.org.zalvatro.data

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.OtherIncome
import za.org.zalvatro.data.models.SchoolIncomeSummary
import za.org.zalvatro.data.repositories.ClassRepository.ClassRepositoryOffline
import za.org.zalvatro.data.repositories.LearnerRepository.LearnerRepositoryOffline
import za.org.zalvatro.data.repositories.LearnerRepository.LearnerRepositoryOnline
import za.org.zalvatro.data.repositories.OfflineRepository.BusinessData
import za.org.zalvatro.data.repositories.OfflineRepository.LearnerData
import za.org.zalvatro.data.repositories.OfflineRepository.SchoolData
import za.org.zalvatro.data.repositories.SchoolRepository.SchoolRepositoryOffline

/** The offline repositories through LocalDB, as DataFacade hands them out without a network. */
@RunWith(RobolectricTestRunner::class)
class OfflineRepositoriesTest {
    private val schoolId = 7
    private lateinit var activity: Activity

    @Before
    fun goOffline() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(DataFacade(activity).learnerRepository is LearnerRepositoryOnline)
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    }

    @Test
    fun learnerEnrolledOfflineIsFoundAndFlaggedForSync() {
        val repository = DataFacade(activity).learnerRepository
        assertTrue(repository is LearnerRepositoryOffline)
        var enrolled: Learner? = null
        repository.enrolLearner(Learner(first_name = "Thandi", last_name = "Mokoena", date_of_birth = "05-Mar-2022"), schoolId) { enrolled = it }

        var found: List<Learner> = emptyList()
        repository.findLearners(schoolId) { found = it }
        assertEquals(listOf("Thandi"), found.map { it.first_name })
        assertEquals("2022-03-05", found.single().date_of_birth)
        assertEquals(listOf(enrolled!!.id), LearnerData(activity).getEnrolledLearners(schoolId).map { it.id })
        assertTrue(LearnerData(activity).getEnrolledLearners(schoolId + 1).isEmpty())
    }

    @Test
    fun classAddedAndRenamedOfflineStaysNewAndRenamesTheCachedLists() {
        val repository = DataFacade(activity).classRepository
        assertTrue(repository is ClassRepositoryOffline)
        var added: ClassInfo? = null
        repository.addClass(ClassInfo(name = "Sunflowers"), schoolId) { added = it }
        SchoolRepositoryOffline(activity).getDataListsSet(DataLists(classes = listOf(added!!.copy())), schoolId) {}

        repository.renameClass(added!!.copy(name = "Daisies"), schoolId) {}

        assertEquals(listOf("Daisies"), SchoolData(activity).getNewClasses(schoolId).map { it.name })
        assertTrue(SchoolData(activity).getEditedClasses(schoolId).isEmpty())
        var lists: DataLists? = null
        DataFacade(activity).schoolRepository.getDataLists(schoolId) { lists = it }
        assertEquals(listOf(added!!.id to "Daisies"), lists!!.classes.map { it.id to it.name })
    }

    @Test
    fun incomeRecordedOfflineAddsToTheYearsSummary() {
        val repository = DataFacade(activity).schoolRepository
        val year = Calendar.getInstance().get(Calendar.YEAR)
        var recorded: SchoolIncomeSummary? = null
        repository.recordIncomePlus(schoolId, listOf(OtherIncome("Subsidy", 1000, "05-Mar-$year"), OtherIncome("Other", 50, "06-Mar-$year"))) { recorded = it }
        repository.recordIncomePlus(schoolId, listOf(OtherIncome("Subsidy", 200, "07-Mar-$year"))) {}

        var summary: SchoolIncomeSummary? = null
        repository.getIncomeSummary(schoolId, year) { summary = it }
        assertEquals(1050f, recorded!!.actual.amount)
        assertEquals(listOf(1200f, 50f, 1250f), summary!!.actual.let { listOf(it.breakup.subsidy, it.breakup.other, it.amount) })
        assertEquals(listOf("$year-03-05", "$year-03-06", "$year-03-07"), BusinessData(activity).getActualIncomeOther(schoolId).map { it.income_received_on })
    }
}
