/*
 * Builds Fuel requests for a school management API: schools, inventory, income and expense
 * records, targets, calendars, franchisees, curriculum, checklists and document uploads. Each
 * method only prepares a Request and returns it unsent, so the caller sends it and handles the
 * response. Write methods first change the caller's model objects in place, for example by
 * reformatting dates or filling defaults. They then serialize the models with Gson and re-parse
 * the result through org.json JSONObject or JSONArray to get the body string. Query dates such as
 * "$year-1-1" are built without zero padding.
 */
package za.org.zalvatro.service

import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPatch
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpPut
import com.github.kittinunf.fuel.httpUpload
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.json.JSONArray
import org.json.JSONObject
import za.org.zalvatro.common.ApiConfig
import za.org.zalvatro.common.Utils
import za.org.zalvatro.data.models.CalendarEvent
import za.org.zalvatro.data.models.Franchisee
import za.org.zalvatro.data.models.Inventory
import za.org.zalvatro.data.models.OtherExpense
import za.org.zalvatro.data.models.OtherIncome
import za.org.zalvatro.data.models.RegistrationChecklist
import za.org.zalvatro.data.models.School
import za.org.zalvatro.data.models.SchoolCalendar
import za.org.zalvatro.data.models.SchoolExpense
import za.org.zalvatro.data.models.SchoolIncome
import za.org.zalvatro.data.models.Targets
import java.io.File

class SchoolService {
    /**
     * ApiConfig.init() runs once for every SchoolService created, before any request is built from
     * the relative paths below.
     */
    init {
        ApiConfig.init()
    }

    fun getSchools(): Request {
        return "/user-schools".httpGet()
    }

    fun getSchoolsById(schoolId: Int): Request {
        return "/schools/$schoolId".httpGet()
    }

    fun updateSchoolsById(schoolId: Int, payload: School): Request {
        // The model is serialized with plain Gson, which leaves out null fields, so only the
        // non-null values of School reach the body.
        return "/schools/$schoolId".httpPatch().body(JSONObject(Gson().toJson(payload).toString()).toString())
    }

    fun getInventory(schoolId: Int): Request {
        return "/schools/$schoolId/inventory".httpGet()
    }

    fun storeInventory(schoolId: Int, payload: List<Inventory>): Request {
        // This mutates the caller's list: each rem_quantity is overwritten with quantity_edited
        // before serializing, so the server receives the edited amount in rem_quantity.
        payload.forEach { inv ->
            inv.rem_quantity = inv.quantity_edited
        }
        return "/schools/$schoolId/inventory".httpPost()
            .body(JSONArray(Gson().toJson(payload).toString()).toString())
    }

    fun getIncome(schoolId: Int, year: Int): Request {
        // from_date is the first day of January of the given year, with month and day unpadded,
        // such as "$year-1-1".
        return "/schools/$schoolId/get-actual-income?from_date=$year-1-1".httpGet()
    }

    fun getIncomeByLearners(schoolId: Int): Request {
        return "/schools/$schoolId/incomes".httpGet()
    }

    fun recordIncomeByLearners(schoolId: Int, payload: List<SchoolIncome>): Request {
        payload.forEach { p ->
            p.fee_discount = p.fee_discount ?: 0
            p.fee_received_on = Utils.formatSysDate(p.fee_received_on)
        }


        return "/learner-fees".httpPost().body(JSONArray(Gson().toJson(payload).toString()).toString())
    }

    fun recordIncomeByType(schoolId: Int, payload: List<OtherIncome>): Request {
        payload.forEach { p ->
            p.income_received_on = Utils.formatSysDate(p.income_received_on)
        }
        // school_id is added to each serialized object after Gson runs, so it appears in the body
        // even though it is not taken from the OtherIncome objects. An empty list is sent as "[]".
        val incomeData = JSONArray(Gson().toJson(payload).toString())
        for (i in 0 until incomeData.length()) {
            incomeData.getJSONObject(i).put("school_id", schoolId)
        }
        return "/schools/$schoolId/incomes".httpPost().body(incomeData.toString())
    }

    fun getTotalLearnersBreakup(schoolId: Int): Request {
        return "/schools/$schoolId/learner-count".httpGet()
    }

    fun getTargets(schoolId: Int, year: Int, month: Int?): Request {
        // The month filter is optional. With month null there is no query string, and with month 3
        // the path ends "target-incomes?month=3".
        return "/schools/$schoolId/years/$year/target-incomes${if (month != null) "?month=$month" else ""}".httpGet()
    }

    fun saveTargets(schoolId: Int, year: Int, payload: Targets): Request {
        // serializeNulls makes Gson write unset target fields as JSON null instead of leaving them
        // out, and org.json keeps those nulls when it re-stringifies.
        return "/schools/$schoolId/years/$year/target-incomes".httpPost()
            .body(JSONObject(GsonBuilder().serializeNulls().create().toJson(payload).toString()).toString())
    }

    fun getExpenses(schoolId: Int, year: Int): Request {
        return "/school/$schoolId/actual-expense?from_date=$year-1-1".httpGet()
    }

    fun getExpensesByStaff(schoolId: Int): Request {
        return "/school/$schoolId/staff-salary".httpGet()
    }

    fun recordExpenseByStaff(schoolId: Int, payload: List<SchoolExpense>): Request {
        // salary_paid_on is reformatted in place on the caller's objects before serializing.
        payload.forEach { p ->
            p.salary_paid_on = Utils.formatSysDate(p.salary_paid_on)
        }
        return "school/$schoolId/staff-salary".httpPost()
            .body(JSONArray(Gson().toJson(payload).toString()).toString())
    }

    fun recordExpenseByType(schoolId: Int, payload: List<OtherExpense>): Request {
        payload.forEach { p ->
            p.expense_paid_on = Utils.formatSysDate(p.expense_paid_on)
        }
        return "/school/$schoolId/school-expense".httpPost()
            .body(JSONArray(Gson().toJson(payload).toString()).toString())
    }

    fun getRevenueSummary(schoolId: Int, month: Int, year: Int): Request {
        // Unlike getIncome and getExpenses, from_date here takes the given month, such as
        // "$year-3-1" for month 3.
        return "/school/$schoolId/get-income-statement?from_date=$year-$month-1".httpGet()
    }

    fun getRevenueDetail(schoolId: Int, month: Int, year: Int): Request {
        // The path names the year and month, while from_date is always January of that year.
        return "/schools/$schoolId/years/$year/months/$month/get-income-and-expense-breakdown?from_date=$year-1-1".httpGet()
    }

    fun getPerformanceRevenueSummary(schoolId: Int, year: Int, month: Int): Request {
        return "/schools/$schoolId/get-actual-school-fees?year=$year&month=$month".httpGet()
    }

    fun getSchoolStandarAndNonStatndardLearnerCountDetails(schoolId: Int, year: Int, month: Int): Request {
        // The year and month are sent both as separate parameters and as the January from_date.
        return "/schools/$schoolId/get-average-of-non-standard-fee?year=$year&month=$month&from_date=$year-1-1".httpGet()
    }

    fun getCalendar(schoolId: Int): Request {
        return "/schools/$schoolId/calendar".httpGet()
    }

    fun saveCalendar(schoolId: Int, payload: SchoolCalendar): Request {
        // Every event and holiday date is passed to Utils.formatDate with the input pattern
        // "dd-MMM-yyyy HH:mm" and the output pattern "yyyy-MM-dd HH:mm:ss", changing the caller's
        // payload in place. This happens before the first entries are copied below, so the copies
        // carry the reformatted dates.
        val events = payload.events
        events.forEach {
            it.fromDate = Utils.formatDate(it.fromDate, "dd-MMM-yyyy HH:mm", "yyyy-MM-dd HH:mm:ss")
            it.toDate = Utils.formatDate(it.toDate, "dd-MMM-yyyy HH:mm", "yyyy-MM-dd HH:mm:ss")
        }

        val holidays = payload.holidays
        holidays.forEach {
            it.fromDate = Utils.formatDate(it.fromDate, "dd-MMM-yyyy HH:mm", "yyyy-MM-dd HH:mm:ss")
            it.toDate = Utils.formatDate(it.toDate, "dd-MMM-yyyy HH:mm", "yyyy-MM-dd HH:mm:ss")
        }

        // Terms are emptied on the caller's payload and are not part of the body.
        payload.terms.clear()
        // This default CalendarEvent is the body when there are no events and no holidays.
        val data = CalendarEvent()

        // A single entry is sent: the first holiday, else the first event, else an empty one
        val cal = if (payload.events.isNotEmpty()) CalendarEvent(
            payload.events.first().id,
            payload.events.first().event_type_id,
            null,
            payload.events.first().event,
            payload.events.first().url,
            null,
            payload.events.first().fromDate,
            payload.events.first().toDate,
            1,
            0,
            null,
            null,
            payload.events.first().is_school
        ) else data

        // The copy keeps id, event_type_id, event, url, both dates and is_school from the source
        // entry, while the other constructor positions get the fixed values 1, 0 or null.
        val hol = if (payload.holidays.isNotEmpty()) CalendarEvent(
            payload.holidays.first().id,
            payload.holidays.first().event_type_id,
            null,
            payload.holidays.first().event,
            payload.holidays.first().url,
            null,
            payload.holidays.first().fromDate,
            payload.holidays.first().toDate,
            1,
            0,
            null,
            null,
            payload.holidays.first().is_school
        ) else cal

        // Only the single chosen CalendarEvent is serialized, with nulls kept, not the whole
        // SchoolCalendar.
        return "/schools/$schoolId/calendar".httpPost()
            .body(JSONObject(GsonBuilder().serializeNulls().create().toJson(hol).toString()).toString())
    }

    fun deleteCalendarEvent(schoolId: Int, eventId: Int): Request {
        // The path uses only eventId, and the request is a POST with no body.
        return "/event/$eventId".httpPost()
    }

    fun getFranchiseeByid(franchiseeId: Int): Request {
        return "/franchisee/$franchiseeId".httpGet()
    }

    fun updateFranchisee(franchiseeId: Int, payload: Franchisee): Request {
        // Region and city are copied from the person's address over any values already set on the
        // franchisee; the region is kept when the address has none.
        payload.region_id = payload.person?.person_address?.region_id?.toString() ?: payload.region_id
        // city_id becomes null whenever the person or address is missing, even if the franchisee
        // already had one.
        payload.city_id = payload.person?.person_address?.city_id
        return "/franchisee/$franchiseeId".httpPut()
            .body(JSONObject(Gson().toJson(payload).toString()).toString())
    }

    fun getDataLists(schoolId: Int): Request {
        return "/schools/$schoolId/statics".httpGet()
    }

    fun getYTDIncomeList(schoolId: Int): Request {
        return "/schools/$schoolId/get-fees-month-wise".httpGet()
    }

    fun registerSupport(schoolId: Int, title: String, notes: String, attachment: String): Request {
        // The body is built by hand, so notes is sent under the key "description" and attachment
        // under "attachment_url".
        val obj = JSONObject()
        obj.put("title", title)
        obj.put("description", notes)
        obj.put("attachment_url", attachment)
        return "/schools/$schoolId/support-request".httpPost()
            .body(obj.toString())
    }

    fun getNotifications(schoolId: Int, topics: String): Request {
        // topics is inserted into the query string as given, without encoding.
        return "/schools/$schoolId/message?topics=$topics".httpGet()
    }

    fun get5StarRatings(schoolId: Int): Request {
        return "/school/$schoolId/rating".httpGet()
    }

    fun getRegistrationChecklistStatus(schoolId: Int): Request {
        return "/school/$schoolId/registration-checklist-status".httpGet()
    }

    fun getCurriculum(schoolId: Int, ageGroupId: Int): Request {
        return "/curriculum/school/$schoolId/age_group/$ageGroupId".httpGet()
    }

    fun getCurriculumPrepDetails(curriculumId: String): Request {
        return "curriculum/id/$curriculumId".httpGet()
    }

    fun getCurriculumPdf(docId: String): Request {
        return "nest-resources/$docId/get-media-url".httpGet()
    }

    fun updateCurriculum(curriculumId: String, schoolId: Int): Request {
        return "curriculum/$schoolId/$curriculumId/update".httpPost()
    }

    fun saveRegistrationChecklistStatus(schoolId: Int, payload: List<RegistrationChecklist>): Request {
        // The checklist list is sent as a JSON array, and an empty list is sent as "[]".
        val obj = JSONArray(Gson().toJson(payload).toString())
        return "/school/$schoolId/add-update-registration-checklist".httpPost()
            .body(obj.toString())
    }

    fun uploadFranchiseePoliceClearanceDoc(
        docPath: String,
        docName: String,
        franchiseeId: String
    ): Request {
        // This is a multipart upload with one file part named "image" that takes its filename from
        // docName. The file at docPath is only referenced here, and the request is not sent.
        return "upload/franchisee-police-clearance-file/$franchiseeId"
            .httpUpload()
            .add(FileDataPart(File(docPath), name = "image", filename = docName))
    }

    fun uploadFranchiseeSignedContractDoc(
        docPath: String,
        docName: String,
        franchiseeId: String
    ): Request {
        // This matches the police clearance upload, with the same "image" part name, and differs
        // only in the endpoint path.
        return "upload/franchisee-signed-contract-file/$franchiseeId"
            .httpUpload()
            .add(FileDataPart(File(docPath), name = "image", filename = docName))
    }
}
