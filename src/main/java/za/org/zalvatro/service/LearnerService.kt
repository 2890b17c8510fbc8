/*
 * Builds Fuel HTTP requests for the learner API without sending them; callers execute the returned
 * Request. Enrol and edit copy nested reference objects into flat id fields on the Learner and
 * serialize it with Gson, keeping nulls. They then adjust the JSON through the replace and update
 * helpers, formatting dates, before attaching it as the body. The other methods build a path,
 * sometimes with a query string or a small JSON body, and return the unsent request.
 */
package za.org.zalvatro.service

import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpPut
import com.github.kittinunf.fuel.httpUpload
import com.google.gson.GsonBuilder
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder
import za.org.zalvatro.common.ApiConfig
import za.org.zalvatro.common.replace
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.common.update
import za.org.zalvatro.common.Utils
import za.org.zalvatro.data.models.Learner

class LearnerService {
    /**
     * Runs ApiConfig.init() every time a LearnerService is constructed, so it happens before any
     * request method can be called.
     */
    init {
        ApiConfig.init()
    }

    /**
     * Mutates the caller's payload and each caregiver in place; those changes stay on the objects
     * after the call returns.
     */
    fun enrolLearner(payload: Learner, schoolId: Int): Request {
        payload.caregivers.forEach { cg ->
            cg.status_type_text = cg.status_type.apply()
            // A null nested reference gives a null id, which serializeNulls below sends as an
            // explicit JSON null instead of leaving the key out.
            cg.relationship_type_id = cg.relationship_type?.id
            cg.city_id = cg.city?.id
            cg.province_id = cg.province?.id
        }

        // Implicitly take this from the parent object
        payload.school_id = payload.school?.id

        // Ensure these IDs are pushed through from the source class
        payload.age_group_id = payload.age_group_info?.id
        payload.class_id = payload.class_info?.id
        payload.country_of_birth_id = payload.country_of_birth?.id
        payload.city_id = payload.city?.id
        payload.province_id = payload.province?.id
        payload.birth_race_id = payload.birth_race?.id

        // serializeNulls keeps every field in the output, so unset ids still appear as keys with
        // null values.
        val requestBody = GsonBuilder().serializeNulls().create()
            .toJson(payload)
            .toString()
        // Parsing the Gson output into a JSONObject lets the replace and update helpers edit keys
        // before the body is sent.
        val request = JSONObject(requestBody)

        // The schoolId argument is passed here with the keys school and school_id, so the id
        // placed in the body comes from the parameter.
        request.replace("school", "school_id", schoolId)
        // Each date is reformatted only when it is non-empty; a null or empty value stays as Gson
        // serialized it.
        if (!payload.date_of_birth.isNullOrEmpty())
            request.update("date_of_birth", Utils.formatSysDate(payload.date_of_birth))
        if (!payload.enrolled_at.isNullOrEmpty())
            request.update("enroll_date", Utils.formatSysDate(payload.enrolled_at))
        if (!payload.started_on.isNullOrEmpty())
            request.update("start_date", Utils.formatSysDate(payload.started_on))

        return "/schools/$schoolId/learners".httpPost().body(request.toString())
    }

    fun enrolLearnerTemp(learnerName: String, schoolId: Int, ageGroupId: Int, classId: String): Request {
        val request = JSONObject()

        // Splits on single spaces: "Ann Mary Lee" gives Ann, Mary and Lee, and "Ann" gives Ann
        // with empty middle and last names. "A B C D" keeps A, B and D and drops C. A double space
        // produces an empty token, so "Ann  Lee" gets an empty middle name.
        val lnNames = learnerName.trim().split(' ')

        request.put("first_name", lnNames.first())
        request.put("middle_name", if (lnNames.size > 2) lnNames[1] else "")
        request.put("last_name", if (lnNames.size > 1) lnNames.last() else "")
        // The start date is always today, formatted the same way as the other dates.
        request.put("start_date", Utils.formatSysDate(Utils.today()))
        // Age group and class are sent as nested objects that hold only an id, not as flat id
        // fields.
        request.put("age_group", JSONObject(mapOf("id" to ageGroupId)))
        request.put("class", JSONObject(mapOf("id" to classId)))

        return "/schools/$schoolId/temporary-learner".httpPost().body(request.toString())
    }

    /**
     * Prepares the payload the same way as enrolLearner, also formats effective_fee_date when
     * present, and sends a PUT to the learner's own path using payload.id.
     */
    fun editLearner(payload: Learner, schoolId: Int): Request {
        payload.caregivers.forEach { cg ->
            cg.status_type_text = cg.status_type.apply()
            cg.relationship_type_id = cg.relationship_type?.id
            cg.city_id = cg.city?.id
            cg.province_id = cg.province?.id
        }

        // Implicitly take this from the parent object
        payload.school_id = payload.school?.id

        // Ensure these IDs are pushed through from the source class
        payload.age_group_id = payload.age_group_info?.id
        payload.class_id = payload.class_info?.id
        payload.country_of_birth_id = payload.country_of_birth?.id
        payload.city_id = payload.city?.id
        payload.province_id = payload.province?.id
        payload.birth_race_id = payload.birth_race?.id

        val requestBody = GsonBuilder().serializeNulls().create()
            .toJson(payload).toString()
        val request = JSONObject(requestBody)

        request.replace("school", "school_id", schoolId)
        if (!payload.date_of_birth.isNullOrEmpty())
            request.update("date_of_birth", Utils.formatSysDate(payload.date_of_birth))
        if (!payload.enrolled_at.isNullOrEmpty())
            request.update("enroll_date", Utils.formatSysDate(payload.enrolled_at))
        if (!payload.started_on.isNullOrEmpty())
            request.update("start_date", Utils.formatSysDate(payload.started_on))
        if (!payload.effective_fee_date.isNullOrEmpty())
            request.update("effective_fee_date", Utils.formatSysDate(payload.effective_fee_date))

        return "/schools/$schoolId/learners/${payload.id}".httpPut().body(request.toString())
    }

    fun getLearner(schoolId: Int, learnerId: String) =
        "/schools/$schoolId/learners/$learnerId"
            .httpGet()

    /**
     * The search term is URL-encoded as UTF-8 so spaces and symbols survive the query string. Null
     * values pass through toSafeString.
     */
    fun findLearners(schoolId: Int, term: String?, ageGroupId: Int?, classId: String?) =
        "/schools/$schoolId/learners/find?name=${URLEncoder.encode(term.toSafeString(), "UTF-8")}&ageGroup=${ageGroupId.toSafeString()}&class=${classId.toSafeString()}"
            .httpGet()

    fun findParentLearners(parentId: Int) =
        "/parent/$parentId/children"
            .httpGet()

    fun activate(schoolId: Int, learnerId: String) =
        "/schools/$schoolId/learners/$learnerId/activate"
            .httpPut()

    fun markLeft(schoolId: Int, learnerId: String, leaving_reason: String, last_date: String): Request {
        val request = JSONObject()
        request.put("reason", leaving_reason)
        // Only the leaving date is reformatted; the reason is sent exactly as given.
        request.put("leaving_date", Utils.formatSysDate(last_date))
        return "/schools/$schoolId/learners/$learnerId/mark-as-left"
            .httpPost().body(request.toString())
    }

    /**
     * Multipart upload whose file part is named "image" and carries picName as the filename.
     */
    fun uploadPic(picPath: String, picName: String): Request =
        "/upload-image"
            .httpUpload()
            .add(FileDataPart(File(picPath), name = "image", filename = picName))

    fun UpdateLearnerProfilePic(picPath: String, picName: String, LearnerId: String): Request =
        "upload/learners-profile-image/$LearnerId"
            .httpUpload()
            .add(FileDataPart(File(picPath), name = "image", filename = picName))


    /**
     * Both range bounds pass through formatSysDate before being placed in the query string.
     */
    fun getAttendance(schoolId: Int, classId: String, learnerId: String, start_date: String, end_date: String) =
        "/schools/$schoolId/classes/$classId/attendance/learners/$learnerId?start_date=${Utils.formatSysDate(start_date)}&end_date=${Utils.formatSysDate(end_date)}"
            .httpGet()

    fun getLearnerPaymentRecords(schoolId: Int, learnerId : String?) =
        "/schools/$schoolId/learner-payment-record?learner_id=${learnerId.toSafeString()}"
            .httpGet()

    fun getLearnerFeeHistory(learnerId: String?) =
        "/learners/$learnerId/learner-fee-history"
            .httpGet()
}
