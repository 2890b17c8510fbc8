/*
 * Declares the assessment data operations: fetching learner, competency and staff assessment
 * questions, responses and areas, saving them, and reading and saving assessment comments. Every
 * operation returns nothing and delivers its result through the callback. Save and prepare
 * operations pass nothing to the callback, so callers should treat the callback only as a sign
 * that the operation has finished.
 */
package za.org.zalvatro.data.repositories.AssessmentRepository

import za.org.zalvatro.data.models.AssessmentArea
import za.org.zalvatro.data.models.AssessmentComments
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.BasketItem
import za.org.zalvatro.data.models.SharedAssessmentResponse

interface IAssessmentRepository {
    fun getBasketAssessmentItems(schoolId: Int, ageGroupId: Int, callback: (List<BasketItem>) -> Unit)
    fun saveLearnerAssessmentResponse(ageGroupId: Int, responses:List<AssessmentResponse>,  callback: () -> Unit)
    /**
     * The single-group overload takes one age group and an optional area id. The overload below
     * takes a list of age groups and has no area filter.
     */
    fun getLearnerAssessmentQuestions(ageGroupId: Int, areaId: Int?, callback: (List<AssessmentQuestion>) -> Unit)
    fun getLearnerAssessmentQuestions(ageGroupIds: List<Int>, callback: (List<AssessmentQuestion>) -> Unit)
    /**
     * Responses are requested for the given learner ids within one age group and an optional area.
     */
    fun getLearnerAssessmentResponses(ageGroupId: Int, areaId: Int?,learnerIds: List<String>,  callback: (List<AssessmentResponse>) -> Unit)
    fun getLearnerAssessmentResponses(ageGroupIds: List<Int>, callback: (List<AssessmentResponse>) -> Unit)
    fun saveCompetenciesLearnerAssessmentResponse(ageGroupId: Int, responses:List<AssessmentResponse>,  callback: () -> Unit)
    fun getCompetenciesLearnerAssessmentQuestions(ageGroupId: Int, callback: (List<AssessmentQuestion>) -> Unit)
    fun getCompetenciesLearnerAssessmentResponses(ageGroupId: Int,learnerIds: List<String>,  callback: (List<AssessmentResponse>) -> Unit)
    fun getLearnerAssessmentAreas(callback: (List<AssessmentArea>) -> Unit)
    fun getStaffAssessmentAreas(callback: (List<AssessmentArea>) -> Unit)
    fun getStaffAssessmentQuestions(areaId: Int?, callback: (List<AssessmentQuestion>) -> Unit)
    /**
     * Staff questions and responses take a nullable area id, as the learner area variants do, but
     * they have no age group.
     */
    fun getStaffAssessmentResponses(areaId: Int?,staffIds: List<String>,  callback: (List<AssessmentResponse>) -> Unit)
    fun saveStaffAssessmentResponse(responses:List<AssessmentResponse>,  callback: () -> Unit)
    /**
     * The comment is looked up by learner, staff member, franchisee and assessment id together.
     */
    fun getAssessmentComment(learner_id:String,  staff_id:String, franchisee_id:String, assessmentId:Int, callback: (AssessmentComments) -> Unit)
    fun saveSharedStaffAssessment(response: SharedAssessmentResponse, callback: () -> Unit)
    fun getSharedStaffAssessmentResponse(staffId: String, callback: (List<AssessmentResponse>) -> Unit)
    fun saveAssessmentComment(responses: AssessmentComments,assessmentId: Int, callback: () -> Unit)
    fun prepareLearnersAssessment(schoolId: Int, assessmentTypeId:Int, callback: () -> Unit)
}
