package za.org.zalvatro.fragments

import java.util.Calendar
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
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

/**
 * Receives the learner list and, for each learner, issues ten repository requests. Every
 * completion advances the task's progress by the same step.
 */
internal class SyncChildLambda(
    private val task: ManualSyncFragment.ProgressAsyncTask,
    private val schoolRepository: ISchoolRepository,
    private val dataset: OfflineDataset,
    private val staffRepository: IStaffRepository,
    private val fromCalendar: Calendar,
    private val learnerRepository: ILearnerRepository,
    private val assessmentRepository: IAssessmentRepository
) : Lambda(1), Function1<List<Learner>, Unit> {
    public override fun invoke(learners: List<Learner>) {
        // Each learner triggers ten requests sharing 90 percent of the progress bar
        val progressBy: Int = ceil((1 / learners.size.times(10f) * 90).toDouble())
            .toInt()
        for (learner in learners) {
            // A learner without a school id throws here, and the learners after it are never
            // requested.
            val schoolId = learner.school_id!!
            schoolRepository.getSchoolById(
                schoolId,
                object : Lambda(1), Function1<School?, Unit> {
                    public override fun invoke(p1: School?) {
                        // Progress advances even when no school is returned, so a null result
                        // still counts as a finished step.
                        ManualSyncFragment.ProgressAsyncTask.publishProgress(
                            task,
                            dataset,
                            progressBy
                        )
                    }
                })
            schoolRepository.getDataLists(
                schoolId,
                object : Lambda(1), Function1<DataLists?, Unit> {
                    public override fun invoke(p1: DataLists?) {
                        ManualSyncFragment.ProgressAsyncTask.publishProgress(
                            task,
                            dataset,
                            progressBy
                        )
                    }
                })
            schoolRepository.getRegistrationChecklist(
                schoolId,
                object : Lambda(1), Function1<List<RegistrationChecklist>, Unit> {
                    public override fun invoke(it: List<RegistrationChecklist>) {
                        ManualSyncFragment.ProgressAsyncTask.publishProgress(
                            task,
                            dataset,
                            progressBy
                        )
                    }
                })
            schoolRepository.getCalendar(
                schoolId,
                object : Lambda(1), Function1<SchoolCalendar?, Unit> {
                    public override fun invoke(p1: SchoolCalendar?) {
                        ManualSyncFragment.ProgressAsyncTask.publishProgress(
                            task,
                            dataset,
                            progressBy
                        )
                    }
                })
            staffRepository.findStaffs(
                schoolId,
                object : Lambda(1), Function1<List<Staff>, Unit> {
                    public override fun invoke(it: List<Staff>) {
                        ManualSyncFragment.ProgressAsyncTask.publishProgress(
                            task,
                            dataset,
                            progressBy
                        )
                    }
                })
            // Calendar.MONTH is zero-based, hence the +1 before formatting.
            val s = Utils.formatAppDate(
                fromCalendar[Calendar.YEAR].toString() + "-" + (fromCalendar.get(
                    Calendar.MONTH
                ) + 1) + "-" + fromCalendar[Calendar.DAY_OF_MONTH]
            )
            // Attendance is fetched from the later of the earliest start date and the sync start date
            var s1: String =
                Utils.formatAppDate((learners.filter { it.started_on.toSafeString().length > 0 }
                    .map { it.started_on.toSafeString() }.min()).toSafeString())
            val s2 = if (s1.toDate() > fromCalendar) s1 else s
            // Attendance is requested from s2 up to today for this learner's class.
            learnerRepository.getLearnerAttendance(
                schoolId, learner.class_id!!, learner.id!!, s2,
                Utils.today(), object : Lambda(1), Function1<List<LearnerAttendance>, Unit> {
                    public override fun invoke(it: List<LearnerAttendance>) {
                        ManualSyncFragment.ProgressAsyncTask.publishProgress(
                            task,
                            dataset,
                            progressBy
                        )
                    }
                })
            learnerRepository.getLearnerPaymentRecords(
                schoolId,
                learner.id!!,
                object : Lambda(1), Function1<LearnerPaymentRecord?, Unit> {
                    public override fun invoke(p1: LearnerPaymentRecord?) {
                        ManualSyncFragment.ProgressAsyncTask.publishProgress(
                            task,
                            dataset,
                            progressBy
                        )
                    }
                })
            // This request takes no learner or school argument, yet it is repeated for every
            // learner and counts as one of its ten steps.
            assessmentRepository.getLearnerAssessmentAreas(
                object : Lambda(1), Function1<List<AssessmentArea>, Unit> {
                    public override fun invoke(it: List<AssessmentArea>) {
                        ManualSyncFragment.ProgressAsyncTask.publishProgress(
                            task,
                            dataset,
                            progressBy
                        )
                    }
                })
            assessmentRepository.getLearnerAssessmentQuestions(
                learner.age_group_id!!, null,
                object : Lambda(1), Function1<List<AssessmentQuestion>, Unit> {
                    public override fun invoke(it: List<AssessmentQuestion>) {
                        ManualSyncFragment.ProgressAsyncTask.publishProgress(
                            task,
                            dataset,
                            progressBy
                        )
                    }
                })
            // The single learner id is wrapped in a one-element list.
            assessmentRepository.getLearnerAssessmentResponses(
                learner.age_group_id!!, null, arrayOf(
                    learner.id.toSafeString()
                ).toList(), object : Lambda(1), Function1<List<AssessmentResponse>, Unit> {
                    public override fun invoke(it: List<AssessmentResponse>) {
                        ManualSyncFragment.ProgressAsyncTask.publishProgress(
                            task,
                            dataset,
                            progressBy
                        )
                    }
                })
        }
    }
}
