package za.org.zalvatro.data

import android.app.Activity
import com.github.kittinunf.fuel.gson.responseObject
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.BackendStandIn
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.SchoolIncome
import za.org.zalvatro.data.models.SchoolIncomeSummary
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.data.models.UserInfo
import za.org.zalvatro.service.UserService

/** The online repositories and services against the backend stand-in, reached through the api.base.url setting. */
@RunWith(RobolectricTestRunner::class)
class OnlineRepositoriesTest {
    private val backend = BackendStandIn()
    private val schoolId = 1
    private lateinit var activity: Activity
    private lateinit var lists: DataLists

    @Before
    fun signIn() {
        System.setProperty("api.base.url", "http://127.0.0.1:${backend.start()}/api")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val (_, _, result) = UserService().validationUser("principal@zalvatro.test", "Principal#2026", "1.80").responseObject<UserInfo>()
        with(UserPreference) { UserPreference.instance(activity).token = result.get().token }
        DataFacade(activity).schoolRepository.getDataLists(schoolId) { lists = it!! }
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun signInIsRefusedWithTheServersErrorText() {
        val (_, _, result) = UserService().validationUser("principal@zalvatro.test", "wrong", "1.80").responseObject<UserInfo>()
        val body = result.component2()!!.response.body().asString("application/json")
        assertEquals(listOf("Invalid username or password"), Utils.handleAPIError(body))
    }

    @Test
    fun enrolledLearnerIsFoundAndItsFeeReachesTheIncomeSummary() {
        val learners = DataFacade(activity).learnerRepository
        var enrolled: Learner? = null
        learners.enrolLearner(Learner(first_name = "Lerato", last_name = "Dlamini", date_of_birth = "05-Mar-2022",
            enrolled_fees = 900, age_group_id = lists.ageGroups.first().id, class_id = lists.classes.first().id), schoolId) { enrolled = it }
        var found: List<Learner> = emptyList()
        learners.findLearners(schoolId) { found = it }
        assertEquals(listOf(enrolled!!.id), found.filter { it.first_name == "Lerato" }.map { it.id })

        val year = Calendar.getInstance().get(Calendar.YEAR)
        var summary: SchoolIncomeSummary? = null
        DataFacade(activity).schoolRepository.recordIncomeFees(schoolId, listOf(SchoolIncome(learner_id = enrolled!!.id, fee_received = 600, fee_received_on = Utils.today()))) {}
        DataFacade(activity).schoolRepository.getIncomeSummary(schoolId, year) { summary = it }
        assertEquals(600f, summary!!.actual.breakup.learner_fee)
    }

    @Test
    fun registeredStaffIsListed() {
        val staff = DataFacade(activity).staffRepository
        staff.enrolStaff(Staff(first_name = "Nomsa", last_name = "Khumalo", role_type_id = lists.staffPositions.first().id), schoolId) {}
        var listed: List<Staff> = emptyList()
        staff.findStaffs(schoolId) { listed = it }
        assertTrue(listed.any { it.first_name == "Nomsa" && it.last_name == "Khumalo" })
    }

    @Test
    fun addedClassComesBackInTheSchoolsLists() {
        DataFacade(activity).classRepository.addClass(ClassInfo(name = "Butterflies"), schoolId) {}
        DataFacade(activity).schoolRepository.getDataLists(schoolId) { lists = it!! }
        assertTrue(lists.classes.any { it.name == "Butterflies" })
    }

    @Test
    fun savedAssessmentResponsesAreReadBack() {
        val ageGroupId = lists.ageGroups.first().id!!
        val assessments = DataFacade(activity).assessmentRepository
        assessments.saveLearnerAssessmentResponse(ageGroupId, listOf(AssessmentResponse(development_area_id = 1, learner_id = "77", question_id = 3, response = "Yes"))) {}
        var read: List<AssessmentResponse> = emptyList()
        assessments.getLearnerAssessmentResponses(ageGroupId, 1, listOf("77")) { read = it }
        assertEquals(listOf(3 to "Yes"), read.map { it.question_id to it.response })
    }
}
