/*
 * Declares learner operations: enrolling and editing learners, reading attendance, fee history and
 * payment records, marking learners as left and activating them. Each result is handed to a
 * callback.
 */
package za.org.zalvatro.data.repositories.LearnerRepository

import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.LearnerAttendance
import za.org.zalvatro.data.models.LearnerFeeHistoryRecord
import za.org.zalvatro.data.models.LearnerPaymentRecord

interface ILearnerRepository {
    fun enrolLearner(learner: Learner, schoolId: Int, callback: (Learner) -> Unit)
    fun editLearner(learner: Learner, schoolId: Int, callback: (Learner) -> Unit)
    fun getLearnerAttendance(schoolId: Int,classId:String, learnerId:String,fromDate:String,toDate:String,callback: (List<LearnerAttendance>) -> Unit)
    fun findLearners(schoolId:Int, callback: (List<Learner>) -> Unit)
    /**
     * The callback receives null when no learner is given, so callers must handle the null case.
     */
    fun getLearner(schoolId:Int, learnerId:String, callback: (Learner?) -> Unit)
    fun markLearnerLeft(schoolId: Int, learnerId: String, leavingReason: String,dateOfLeaving: String,  callback: () -> Unit)
    /**
     * Enrols a learner from a name alone. The learner id may be null.
     */
    fun enrolLearnerTemp(learnerName: String, learnerId: String?, schoolId: Int, ageGroupId:Int, classId:String , callback: (Learner) -> Unit)
    fun getLearnerFeeHistory(learnerId: String, callback: (List<LearnerFeeHistoryRecord>) -> Unit)
    /**
     * The payment record may be null.
     */
    fun getLearnerPaymentRecords(schoolId: Int,learnerId: String, callback: (LearnerPaymentRecord?) -> Unit)
    fun findLearnersByParent(parentId: Int, callback: (List<Learner>) -> Unit)
    fun activateLearner(schoolId: Int, learnerId: String, callback: () -> Unit)
}
