/*
 * Runs once learners are available: it records the locally held learner attendance, one call per
 * class and day, then requests attendance and attendance summaries for every class the learners
 * belong to. Local rows are grouped by class and day, and each group goes to recordClassAttendance
 * with a ClassAttendanceSyncCallback. Every record call and every request reports the same weight
 * to the task, so together they add up to about 90. The fragment's progressTask is checked for
 * cancellation before local data is read and before each repository call.
 */
package za.org.zalvatro.fragments

import java.util.Calendar
import kotlin.math.ceil
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.LearnerAttendance
import za.org.zalvatro.data.models.LearnerAttendanceKey
import za.org.zalvatro.data.models.LearnerAttendanceSummary
import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.repositories.ClassRepository.IClassRepository
import za.org.zalvatro.data.repositories.OfflineRepository.LearnerData

class LearnerAttendanceSyncCallback(
        private val task: ManualSyncFragment.ProgressAsyncTask,
        private val repository: LearnerData,
        private val schoolId: Int,
        private val value: OfflineDataset,
        private val classRepository: IClassRepository,
        private val fromCalendar: Calendar
) : (List<Learner>) -> Unit  {

    override fun invoke(learners: List<Learner>) {
        val learnerAttendance =
                if (this.task.fragment.progressTask?.isCancelled != false) {
                    emptyList<LearnerAttendance>()
                } else {
                    this.repository.getLearnerAttendance(
                            this.schoolId
                    )
                }

        // One list per key built from class_id and day_of_attendance; each key later becomes one
        // recordClassAttendance call.
        val learnerAttendanceRow = mutableMapOf<LearnerAttendanceKey, MutableList<LearnerAttendance>>()
        learnerAttendance.forEach {
            val myKey = LearnerAttendanceKey(
                    it.class_id,
                    it.day_of_attendance
            )
            if(!learnerAttendanceRow.containsKey(myKey)) {
                learnerAttendanceRow.put(
                        myKey,
                        mutableListOf(it)
                )
            } else {
                learnerAttendanceRow[myKey]?.add(it)
            }
        }

        // Distinct non-empty class ids as strings; learners whose class_id renders empty are
        // skipped, so each class is requested once.
        val classIdList = learners
                .filter(
                        {
                            learner ->
                                learner.class_id.toSafeString().isNotEmpty()
                        }
                ).map {
                    it.class_id.toSafeString()
                }.distinct()

        // Multiply with two because we have two attendance calls for every class
        val totalSize = (learnerAttendanceRow.size + (classIdList.size * 2))
        // With nothing to record or request, the task gets the whole 90 in one step and the method
        // returns early.
        if(totalSize == 0) {
            return this.task.publishProgress(
                    this.value,
                    90
            )
        }
        // Per-call weight, rounded up: for example 2 groups and 3 classes give totalSize 8, 90 / 8
        // = 11.25, so the weight is 12 and the 8 calls report 96 together.
        val weight =  ceil(
                (
                        1f / totalSize
                ).times(90)
        ).toInt()
        // Each group is recorded only while progressTask exists and is not cancelled; its callback
        // later reports one weight.
        for (row in learnerAttendanceRow) {
            if (this.task.fragment.progressTask?.isCancelled == false) {
                this.classRepository.recordClassAttendance(
                        row.value,
                        this.schoolId,
                        row.key.class_id,
                        Utils.formatAppDate(row.key.day_of_attendance),
                        ClassAttendanceSyncCallback(
                                this.task,
                                this.value,
                                weight
                        )
                )
            }
        }
        for (classId in classIdList) {
            // Default start date built from fromCalendar; Calendar.MONTH counts from zero, hence
            // the + 1.
            val defaultStartDate = this.fromCalendar.let {
                Utils.formatAppDate(
                        "${it.get(Calendar.YEAR)}-${it.get(Calendar.MONTH) + 1}-${it.get(Calendar.DAY_OF_MONTH)}"
                )
            }
            // Earliest non-empty started_on across all learners, not only this class, compared as
            // strings; with none, minOrNull yields null, which goes through toSafeString before
            // formatting.
            val startDate = Utils.formatAppDate(
                    (learners.filter(
                                    {
                                        learner ->
                                            learner.started_on.toSafeString().isNotEmpty()
                                    }
                            ).map(
                                    { learner ->
                                        learner.started_on.toSafeString()
                                    }
                            ).minOrNull()).toSafeString()
            ).run {
                val myDate = this.toDate()
                // A start on or before fromCalendar is replaced by the default, so requests never
                // reach back before fromCalendar.
                if(myDate <= this@LearnerAttendanceSyncCallback.fromCalendar) {
                    defaultStartDate
                } else {
                    this
                }
            }

            // Attendance is requested from startDate to Utils.today(); the response list is
            // ignored and one weight is reported.
            if (this.task.fragment.progressTask?.isCancelled == false) {
                this.classRepository.getClassAttendance(
                        this.schoolId,
                        classId,
                        startDate,
                        Utils.today(),
                        { _: List<LearnerAttendance> ->
                            this.task.publishProgress(
                                    this.value,
                                    weight
                            )
                        }
                )
            }
            // The summary request is the second call per class counted in totalSize, and it
            // reports one more weight.
            if (this.task.fragment.progressTask?.isCancelled == false) {
                this.classRepository.getClassAttendanceSummary(
                        this.schoolId,
                        classId,
                        startDate,
                        Utils.today(),
                        { _: List<LearnerAttendanceSummary> ->
                            this.task.publishProgress(
                                    this.value,
                                    weight
                            )
                        }
                )
            }
        }
    }
}
