/*
 * Builds Fuel requests for class creation, attendance, renaming and moving learners or classes,
 * leaving the caller to send them. Single ClassInfo payloads are serialized by Gson into a JSON
 * object body, and learner or attendance lists into a JSON array body. Date ranges pass through
 * Utils.formatSysDate before entering the query string. ApiConfig.init() runs on construction.
 */
package za.org.zalvatro.service

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpPut
import com.google.gson.Gson

import org.json.JSONArray
import org.json.JSONObject

import za.org.zalvatro.common.ApiConfig
import za.org.zalvatro.common.Utils
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.LearnerAttendance

class ClassService {
    init {
        ApiConfig.init()
    }

    fun addClass(payload: ClassInfo, schoolId: Int): Request {
        val json = Gson().toJson(payload).toString()
        val classObject = JSONObject(json)
        return "/schools/$schoolId/classes".httpPost().body(classObject.toString())
    }

    /**
     * The attendance list becomes a JSON array body with one element per LearnerAttendance, posted
     * under the class given by classId.
     */
    fun recordClassAttendance(payload: List<LearnerAttendance>, schoolId: Int, classId: String): Request {
        val json = Gson().toJson(payload).toString()
        val classObject = JSONArray(json)
        return "/schools/$schoolId/classes/$classId/attendance".httpPost().body(classObject.toString())
    }

    fun getClassAttendance(schoolId: Int, classId: String, fromDate: String, toDate: String): Request {
        // Both ends of the range are converted by Utils.formatSysDate and sent as start_date and
        // end_date.
        return "/schools/$schoolId/classes/$classId/attendance?start_date=${Utils.formatSysDate(fromDate)}&end_date=${Utils.formatSysDate(toDate)}".httpGet()
    }

    fun getClassAttendanceSummary(schoolId: Int, classId: String, fromDate: String, toDate: String): Request {
        return "/schools/$schoolId/classes/$classId/attendance/learners?start_date=${Utils.formatSysDate(fromDate)}&end_date=${Utils.formatSysDate(toDate)}".httpGet()
    }

    fun renameClassInfo(payload: ClassInfo, schoolId: Int): Request {
        val json = Gson().toJson(payload).toString()
        val classObject = JSONObject(json)
        // The class id in the path comes from payload.id, the same object that forms the body.
        return "/schools/$schoolId/classes/${payload.id}/rename".httpPut().body(classObject.toString())
    }

    fun moveClassInfo(schoolId: Int, classId: String): Request {
        // A PUT with no body; the server learns which class only through the path.
        return "/schools/$schoolId/classes/$classId/move-to-next-age-group".httpPut()
    }

    fun moveClassLearners(schoolId: Int, classId: String, learners: List<Learner>): Request {
        // Default Gson drops null fields from each Learner before the list is sent as a JSON
        // array.
        val json = Gson().toJson(learners).toString()
        val learnerJson = JSONArray(json)
        return "/schools/$schoolId/classes/$classId/move-learners".httpPut().body(learnerJson.toString())
    }

    fun moveAgeGroupLearners(schoolId: Int, age_group_id: Int, learners: List<Learner>): Request {
        val json = Gson().toJson(learners).toString()
        val learnerJson = JSONArray(json)
        return "/schools/$schoolId/age-group/$age_group_id/move-learners".httpPut().body(learnerJson.toString())
    }

    fun MarkLearnerAsGraduate(schoolId: Int, learners: List<Learner>): Request {
        val json = Gson().toJson(learners).toString()
        val learnerJson = JSONArray(json)
        return "/schools/$schoolId/mark-learners-asgraduate".httpPut().body(learnerJson.toString())
    }
}
