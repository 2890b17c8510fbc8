/*
 * Builds Fuel requests for staff records, covering enrolment, edits, file uploads, exits,
 * attendance and attendance statistics. Each method only prepares a `Request`; the caller must run
 * it to send anything. Enrol and edit share one flow: copy the ids of nested objects into flat
 * `_id` fields, serialise the `Staff` with Gson keeping nulls, then change the resulting
 * `JSONObject` before it becomes the body. List payloads go through Gson and `JSONArray` the same
 * way. Date arguments and date fields are passed through `Utils.formatSysDate` before they are
 * sent.
 */
package za.org.zalvatro.service

import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpPut
import com.github.kittinunf.fuel.httpUpload
import com.google.gson.GsonBuilder
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import za.org.zalvatro.common.ApiConfig
import za.org.zalvatro.common.Role
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.replace
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.common.update
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.data.models.StaffAttendance
import za.org.zalvatro.data.models.StaffLeft

/**
 * Stateless apart from the `ApiConfig.init()` call made on construction, so one instance can build
 * any number of requests.
 */
class StaffService() {
    init {
        ApiConfig.init()
    }

    /**
     * Mutates `payload`: each `_id` field is overwritten with the id of its nested object, or null
     * when that object is null, before serialisation.
     */
    fun enrolStaff(payload: Staff, schoolId: Int): Request {
        payload.school_id = payload.school?.id
        payload.country_of_birth_id = payload.country_of_birth?.id
        payload.birth_race_id = payload.birth_race?.id
        payload.role_type_id = payload.role_type?.id
        payload.qualification_type_id = payload.qualification_type?.id
        payload.employment_type_id = payload.employment_type?.id
        payload.kin_relationship_type_id = payload.kin_relationship_type?.id
        payload.kin_city_id = payload.kin_city?.id
        payload.kin_province_id = payload.kin_province?.id

        // `serializeNulls` keeps null fields in the JSON as explicit nulls instead of dropping
        // them.
        val gson = GsonBuilder().serializeNulls().create()//converts the object to a JSON string
        val jsonString = gson.toJson(payload).toString()
        val data = JSONObject(jsonString)

        // role_id is derived from whether the role type name mentions a teacher
        data.replace("school", "school_id", schoolId)
        // The match ignores case because both sides are lowercased, so any role type whose name
        // contains the teacher role's text gets `Role.TEACHER`; every other name gets
        // `Role.OTHER`.
        if (payload.role_type?.name.toSafeString().toLowerCase().contains(Role.TEACHER.toString().toLowerCase()))
            data.put("role_id", Role.TEACHER.apply())
        else data.put("role_id", Role.OTHER.apply())

        // Only a non-empty birth date is reformatted; a null or empty one stays as Gson wrote it.
        if(!payload.date_of_birth.isNullOrEmpty())
        data.update("date_of_birth", Utils.formatSysDate(payload.date_of_birth))

        // The value comes from `started_on`, but the key rewritten is `start_date`.
        if(!payload.started_on.isNullOrEmpty())
        data.update("start_date", Utils.formatSysDate(payload.started_on))

        return "/schools/$schoolId/staff".httpPost().body(data.toString())
    }

    /**
     * Splits on single spaces. For example, "Jane Ann Doe" gives Jane / Ann / Doe and "Jane Doe"
     * gives Jane / "" / Doe. For "A B C D" the middle name is B and C is dropped. A double space
     * yields an empty token.
     */
    fun enrolStaffTemp(staffName: String, schoolId: Int): Request {
        val data = JSONObject()
        val nameList = staffName.trim().split(' ')
        data.put("first_name",nameList.first())
        data.put("middle_name",if(nameList.size > 2) nameList[1] else "")
        data.put("last_name", if(nameList.size > 1) nameList.last() else "")
        // The start date is always today's date, formatted the same way as the other date fields.
        data.put("start_date", Utils.formatSysDate(Utils.today()))

        return "/schools/$schoolId/temporary-staff".httpPost().body(data.toString())
    }

    /**
     * Same preparation as `enrolStaff`, including the mutation of `payload`, but sent as a PUT to
     * the record named by `payload.id`.
     */
    fun editStaff(payload: Staff, schoolId: Int): Request {

        payload.school_id = payload.school?.id
        payload.country_of_birth_id = payload.country_of_birth?.id
        payload.birth_race_id = payload.birth_race?.id
        payload.role_type_id = payload.role_type?.id
        payload.qualification_type_id = payload.qualification_type?.id
        payload.employment_type_id = payload.employment_type?.id
        payload.kin_relationship_type_id = payload.kin_relationship_type?.id
        payload.kin_city_id = payload.kin_city?.id
        payload.kin_province_id = payload.kin_province?.id

        val gson = GsonBuilder().serializeNulls().create()//converts the object to a JSON string
        val jsonString = gson.toJson(payload).toString()
        val data = JSONObject(jsonString)

        data.replace("school", "school_id", schoolId)
        if(!payload.date_of_birth.isNullOrEmpty())
        data.update("date_of_birth", Utils.formatSysDate(payload.date_of_birth))

        if (payload.role_type?.name.toSafeString().toLowerCase().contains(Role.TEACHER.toString().toLowerCase()))
            data.put("role_id", Role.TEACHER.apply())
        else data.put("role_id", Role.OTHER.apply())

        if(!payload.started_on.isNullOrEmpty())
        data.update("start_date", Utils.formatSysDate(payload.started_on))

        return "/schools/$schoolId/staff/${payload.id}".httpPut().body(data.toString())
    }

    /**
     * Multipart upload that sends the file at `picPath` under the form field "image" with
     * `picName` as its filename.
     */
    fun uploadStaffPic(picPath: String, picName: String, StaffId: String): Request {
        return "upload/staff-profile-image/$StaffId".httpUpload()
                .add(FileDataPart(File(picPath), name = "image", filename = picName))
    }

    /**
     * The contract file is sent under the form field "pdf", unlike the other uploads, which use
     * "image".
     */
    fun uploadStaffContractDoc(docPath: String, docName: String, StaffId: String): Request {
        return "upload/staff-contract-file/$StaffId".httpUpload()
                .add(FileDataPart(File(docPath), name = "pdf", filename = docName))
    }
    fun uploadStafForm11Doc(docPath: String, docName: String, StaffId: String): Request {
        return "upload/staff-form11-file/$StaffId".httpUpload()
                .add(FileDataPart(File(docPath), name = "image", filename = docName))
    }
    fun uploadStafQualificationDoc(docPath: String, docName: String, StaffId: String): Request {
        return "upload/staff-qualification-file/$StaffId".httpUpload()
                .add(FileDataPart(File(docPath), name = "image", filename = docName))
    }

    fun getStaff(schoolId: Int, staffId: String): Request {
        return "/schools/$schoolId/staff/$staffId".httpGet()
    }

    fun findStaffs(schoolId: Int): Request {
        return "/schools/$schoolId/staff".httpGet()
    }

    /**
     * Sends the whole list of exit entries as a JSON array body for one staff member.
     */
    fun markLeft(schoolId: Int, staffId: String, payload: List<StaffLeft>): Request {
        val gson = GsonBuilder().serializeNulls().create()//converts the object to a JSON string
        val jsonString = gson.toJson(payload).toString()
        val jsonArray = JSONArray(jsonString)
        // Writes the outgoing array to standard output each time the method is called.
        println(jsonArray)
        return "/schools/$schoolId/staff/$staffId/exit-staff".httpPost()
                .body(jsonArray.toString())
    }

    /**
     * Posts every attendance entry in one request as a JSON array.
     */
    fun recordStaffAttendance(payload: List<StaffAttendance>, schoolId: Int): Request {
        val gson = GsonBuilder().serializeNulls().create()//converts the object to a JSON string
        val jsonString = gson.toJson(payload).toString()
        val jsonArray = JSONArray(jsonString)
        return "/schools/$schoolId/staff_attendance".httpPost()
                .body(jsonArray.toString())
    }

    /**
     * Both dates are formatted before they go into the query string as `start_date` and
     * `end_date`.
     */
    fun getStaffAttendance(schoolId: Int, fromDate: String, toDate: String): Request {
        return "/schools/$schoolId/staff_attendance?start_date=${Utils.formatSysDate(fromDate)}&end_date=${Utils.formatSysDate(toDate)}".httpGet()
    }


    /**
     * Same date handling as `getStaffAttendance`, but against the school's staff attendance
     * summary path.
     */
    fun getStaffAttendanceSummary(schoolId: Int, fromDate: String, toDate: String): Request {
        return "/schools/$schoolId/attendance/staff?start_date=${Utils.formatSysDate(fromDate)}&end_date=${Utils.formatSysDate(toDate)}".httpGet()
    }
    /**
     * The reason and date are sent as given, without date formatting, under the keys "reason" and
     * "day".
     */
    fun markAbsent(schoolId: Int, staffId: String, absent_reason: String, attendance_date: String): Request {
        val data = JSONObject()
        data.put("reason", absent_reason)
        data.put("day", attendance_date)
        return "/staff/$staffId/staff_attendance_reason".httpPut().body(data.toString())
    }

    /**
     * The request path is the same whatever `schoolId` is passed.
     */
    fun getStaffExitReasonList(schoolId: Int): Request {

        return ("/staff/reasons-for-exit").httpGet()
    }
    /**
     * Only `staffId` goes into the path.
     */
    fun fetchStaffAttendancePercentage(schoolId: Int, staffId: String): Request {
        return "/staff/$staffId/percentage-attendance".httpGet()
    }

    /**
     * The modules variant of the percentage request, also keyed only by `staffId`.
     */
    fun fetchStaffModulesAttendancePercentage(schoolId: Int, staffId: String): Request {
        return "/staff/$staffId/percentage-modules-attendance".httpGet()
    }
}
