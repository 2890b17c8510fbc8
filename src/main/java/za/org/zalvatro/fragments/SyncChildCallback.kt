/*
 * Handles a list of learners by firing ten repository requests per learner: school details, data
 * lists, registration checklist, calendar, staff, attendance, payment records, and assessment
 * areas, questions and responses. None of the returned data is read here. Each completion callback
 * only publishes a share of progress for the dataset through the task. A shared step counter sizes
 * the shares so that all callbacks of one run add exactly 90 points.
 */
package za.org.zalvatro.fragments

import java.util.Calendar
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil

import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataLists
import za.org.zalvatro.data.models.AssessmentArea
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.LearnerAttendance
import za.org.zalvatro.data.models.LearnerPaymentRecord
import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.models.RegistrationChecklist
import za.org.zalvatro.data.models.School
import za.org.zalvatro.data.models.SchoolCalendar
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.data.repositories.AssessmentRepository.IAssessmentRepository
import za.org.zalvatro.data.repositories.LearnerRepository.ILearnerRepository
import za.org.zalvatro.data.repositories.SchoolRepository.ISchoolRepository
import za.org.zalvatro.data.repositories.StaffRepository.IStaffRepository

internal class SyncChildCallback(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val schoolRepository: ISchoolRepository,
    private val dataset: OfflineDataset,
    private val staffRepository: IStaffRepository,
    private val fromCalendar: Calendar,
    private val learnerRepository: ILearnerRepository,
    private val assessmentRepository: IAssessmentRepository
) : (List<Learner>) -> Unit {
    /**
     * Counts finished requests in the current run. It is atomic so that callbacks finishing on
     * different threads each take a distinct step number.
     */
    private val completedSteps = AtomicInteger(0)

    /**
     * The number of requests expected in the current run. It is volatile so that the value set in
     * invoke is visible to callbacks on other threads. Starting at 1 keeps the division in
     * progressBy away from zero.
     */
    @Volatile
    private var totalSteps = 1

    /**
     * Each read uses up one step and returns the whole-number difference between the share after
     * the step and the share before it, so rounding never adds up across steps. With totalSteps
     * 20, the first read gives 4 - 0 = 4, the second 9 - 4 = 5, and the last 90 - 85 = 5, which
     * sums to exactly 90.
     */
    private val progressBy: Int
        get() {
            val done = completedSteps.incrementAndGet()
            return 90 * done / totalSteps - 90 * (done - 1) / totalSteps
        }

    /**
     * Both counters are reset before any request is made, so this run's callbacks count from zero.
     * An empty list sets totalSteps to 1, sends no requests and publishes nothing.
     */
    override fun invoke(learners: List<Learner>) {
        // Each learner triggers ten requests sharing 90 percent of the progress bar
        totalSteps = learners.size.times(10).coerceAtLeast(1)
        completedSteps.set(0)
        for (learner in learners) {
            // A null school_id here, or a null value at any later !!, throws and ends the loop.
            // The remaining learners then get no requests, and progress stays below 90.
            val schoolId = learner.school_id!!
            schoolRepository.getSchoolById(
                schoolId,
                object : (School?) -> Unit {
                    override fun invoke(p1: School?) {
                        // progressBy is evaluated when the callback runs, not when the request is
                        // sent, so steps are numbered in completion order. A request that never
                        // calls back leaves the total short of 90.
                        task.publishProgress(dataset, progressBy)
                    }
                })
            schoolRepository.getDataLists(
                schoolId,
                object : (DataLists?) -> Unit {
                    override fun invoke(p1: DataLists?) {
                        task.publishProgress(dataset, progressBy)
                    }
                })
            schoolRepository.getRegistrationChecklist(
                schoolId,
                object : (List<RegistrationChecklist>?) -> Unit {
                    override fun invoke(it: List<RegistrationChecklist>?) {
                        task.publishProgress(dataset, progressBy)
                    }
                })
            schoolRepository.getCalendar(
                schoolId,
                object : (SchoolCalendar?) -> Unit {
                    override fun invoke(p1: SchoolCalendar?) {
                        task.publishProgress(dataset, progressBy)
                    }
                })
            staffRepository.findStaffs(
                schoolId,
                object : (List<Staff>) -> Unit {
                    override fun invoke(it: List<Staff>) {
                        task.publishProgress(dataset, progressBy)
                    }
                })
            // Calendar.MONTH counts from zero, hence the + 1, so January becomes 1. The parts are
            // joined without padding before Utils.formatAppDate.
            val syncStart = Utils.formatAppDate(
                fromCalendar[Calendar.YEAR].toString() + "-" + (fromCalendar.get(
                    Calendar.MONTH
                ) + 1) + "-" + fromCalendar[Calendar.DAY_OF_MONTH]
            )
            // Attendance is fetched from the later of the earliest start date and the sync start date
            var earliestStart: String =
                Utils.formatAppDate((learners.filter { it.started_on.toSafeString().length > 0 }
                    .map { it.started_on.toSafeString() }.min()).toSafeString())
            // The earliest start is the smallest non-empty started_on string. It is the earliest
            // date only if those strings sort in date order.
            val attendanceFrom = if (earliestStart.toDate() > fromCalendar) earliestStart else syncStart
            // Attendance is requested from attendanceFrom up to today for this learner's class.
            learnerRepository.getLearnerAttendance(
                schoolId, learner.class_id!!, learner.id!!, attendanceFrom,
                Utils.today(), object : (List<LearnerAttendance>) -> Unit {
                    override fun invoke(it: List<LearnerAttendance>) {
                        task.publishProgress(dataset, progressBy)
                    }
                })
            learnerRepository.getLearnerPaymentRecords(
                schoolId,
                learner.id!!,
                object : (LearnerPaymentRecord?) -> Unit {
                    override fun invoke(p1: LearnerPaymentRecord?) {
                        task.publishProgress(dataset, progressBy)
                    }
                })
            // Assessment areas take no learner argument but are still requested once per learner,
            // which keeps exactly ten callbacks per learner to match totalSteps.
            assessmentRepository.getLearnerAssessmentAreas(
                object : (List<AssessmentArea>) -> Unit {
                    override fun invoke(it: List<AssessmentArea>) {
                        task.publishProgress(dataset, progressBy)
                    }
                })
            assessmentRepository.getLearnerAssessmentQuestions(
                learner.age_group_id!!, null,
                object : (List<AssessmentQuestion>) -> Unit {
                    override fun invoke(it: List<AssessmentQuestion>) {
                        task.publishProgress(dataset, progressBy)
                    }
                })
            assessmentRepository.getLearnerAssessmentResponses(
                learner.age_group_id!!, null, arrayOf(
                    learner.id.toSafeString()
                ).toList(), object : (List<AssessmentResponse>) -> Unit {
                    override fun invoke(it: List<AssessmentResponse>) {
                        task.publishProgress(dataset, progressBy)
                    }
                })
        }
    }
}
