/*
 * Declares class operations: creating, renaming and moving classes, moving learners between
 * classes or age groups, marking learners as graduates, and reading and recording attendance.
 * Results arrive through callbacks. Operations that only change data call back with no arguments.
 */
package za.org.zalvatro.data.repositories.ClassRepository

import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.LearnerAttendance
import za.org.zalvatro.data.models.LearnerAttendanceSummary

interface IClassRepository {
    fun addClass(classInfo: ClassInfo, schoolId: Int, callback: (ClassInfo) -> Unit)
    fun moveClass(schoolId: Int, classId: String, callback: () -> Unit)
    fun renameClass(classInfo: ClassInfo, schoolId: Int, callback: (ClassInfo) -> Unit)
    fun moveClassLearners(schoolId: Int, classId: String, learners: List<Learner>,  callback: () -> Unit)
    fun MarkLearnerAsGraduate(schoolId: Int, learners: List<Learner>, callback: () -> Unit)
    fun moveAgeGroupLearners(schoolId: Int, ageGroupId: Int, learners: List<Learner>,  callback: () -> Unit)
    /**
     * The date bounds are passed as strings, so their format is set by the implementation. The
     * summary variant below takes the same bounds.
     */
    fun getClassAttendance(schoolId: Int,classId:String, fromDate:String,toDate:String,callback: (List<LearnerAttendance>) -> Unit)
    fun getClassAttendanceSummary(schoolId: Int,classId:String, fromDate:String,toDate:String,callback: (List<LearnerAttendanceSummary>) -> Unit)
    /**
     * Records attendance for one class and one date at a time.
     */
    fun recordClassAttendance(data: List<LearnerAttendance>, schoolId: Int, classId: String,attendanceDate: String,   callback: () -> Unit)
}
