/*
 * Builds Fuel requests for assessment areas, questions, responses, shared staff assessments and
 * comments without sending them; the caller runs each returned Request. Reads are GETs whose ids
 * go into the path and query string, while saves are POSTs whose JSON bodies come from Gson.
 * ApiConfig.init() runs on construction, before any request is built.
 */
package za.org.zalvatro.service

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import org.json.JSONArray
import org.json.JSONObject

import za.org.zalvatro.common.ApiConfig
import za.org.zalvatro.common.AssessmentType
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.AssessmentComments
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.SharedAssessmentResponse

class AssessmentService {
    init {
        ApiConfig.init()
    }

    fun getAssessmentAreas(assessmentType: AssessmentType): Request {
        return "/assessment/${assessmentType.apply()}".httpGet()
    }

    fun getLearnerAssessmentQuestions(ageGroupId: Int, areaId: Int?): Request {
        return "/assessment/age-group/$ageGroupId/questions?development_area_id=${areaId.toSafeString()}".httpGet()
    }

    fun getLearnerAssessmentResponses(ageGroupId: Int, areaId: Int?, learnerIds: List<String>): Request {
        // Learner ids are joined with commas, so ["7","9"] yields learners=7,9, and an empty list
        // gives an empty learners value.
        return "/assessment/age-group/$ageGroupId/responses?development_area_id=${areaId.toSafeString()}&learners=${learnerIds.joinToString(",")}".httpGet()
    }

    fun storeLearnerAssessmentResponses(ageGroupId: Int, responses: List<AssessmentResponse>): Request {
        // serializeNulls keeps null fields as JSON null rather than dropping them; the JSONArray
        // round trip requires the result to be a JSON array and re-emits it as text.
        val json = GsonBuilder().serializeNulls().create().toJson(responses).toString()
        val responsesJsonArray = JSONArray(json)
        return "/assessment/age-group/$ageGroupId/responses".httpPost().body(responsesJsonArray.toString())
    }

    fun getCompetenciesLearnerAssessmentQuestions(ageGroupId: Int): Request {
        return "assessment/age-group/$ageGroupId/competencies".httpGet()
    }

    fun getCompetenciesLearnerAssessmentResponses(ageGroupId: Int, learnerIds: List<String>): Request {
        return "assessment/age-group/$ageGroupId/competencies-responses?learners=${learnerIds.joinToString(",")}".httpGet()
    }

    fun storeCompetenciesLearnerAssessmentResponses(ageGroupId: Int, responses: List<AssessmentResponse>): Request {
        val json = GsonBuilder().serializeNulls().create().toJson(responses).toString()
        val responsesJsonArray = JSONArray(json)
        // Uses the same null-keeping serialization as the age-group responses, sent to the
        // competencies-responses path.
        return "assessment/age-group/$ageGroupId/competencies-responses".httpPost().body(responsesJsonArray.toString())
    }

    fun getStaffAssessmentQuestions(areaId: Int?): Request {
        return "/assessment/questions?development_area=${areaId.toSafeString()}".httpGet()
    }

    fun getStaffAssessmentResponses(areaId: Int?, staffIds: List<String>): Request {
        return "/assessment/responses?development_area_id=${areaId.toSafeString()}&staffs=${staffIds.joinToString(",")}".httpGet()
    }

    /**
     * Staff responses use the same array body as learner responses, but with no age group in the
     * path.
     */
    fun storeStaffAssessmentResponses(responses: List<AssessmentResponse>): Request {
        val json = GsonBuilder().serializeNulls().create().toJson(responses).toString()
        val responsesJsonArray = JSONArray(json)
        return "/assessment/responses".httpPost().body(responsesJsonArray.toString())
    }

    fun getBasketAssessmentItems(schoolId: Int, ageGroupId: Int): Request {
        return "basket-items/$ageGroupId".httpGet()
    }

    fun prepareLearnerAssessment(schoolId: Int, assessmentId: Int): Request{
        // The body is always the single field is_prepared set to true; schoolId and assessmentId
        // only shape the path.
        val json = JSONObject()
        json.put("is_prepared", true)
        return "/schools/$schoolId/assessment/$assessmentId/prepare-assessment".httpPost().body(json.toString())
    }

    fun saveSharedStaffAssessment(payload: SharedAssessmentResponse): Request{
        // Plain Gson omits null fields, unlike the response saves, and JSONObject requires the
        // payload to serialize as a JSON object.
        val json = Gson().toJson(payload).toString()
        val responsesJsonArray = JSONObject(json)
        return "/share-assessment".httpPost().body(responsesJsonArray.toString())
    }

    fun getSharedStaffAssessmentByStaffId(staffId: String): Request{
        // The staff id goes into the staffs query parameter as one value.
        return "/share-assessment?staffs=$staffId".httpGet()
    }

    fun saveAssessmentComment(payload: AssessmentComments, assessmentId: Int):Request{
        val json = Gson().toJson(payload).toString()
        val responsesJsonArray = JSONObject(json)
        return "/assessment-comments/$assessmentId".httpPost().body(responsesJsonArray.toString())
    }

    fun getAssessmentComment(learnerId: String, staff_id: String, franchisee_id: String, assessmentId: Int):Request{
        // Builds the query in the order learner_id, franchisee_id, staff_id, with each value
        // inserted as given.
        return "/assessment-comments/$assessmentId?learner_id=$learnerId&franchisee_id=$franchisee_id&staff_id=$staff_id".httpGet()
    }
}
