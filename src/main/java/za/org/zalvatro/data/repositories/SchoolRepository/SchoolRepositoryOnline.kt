/*
 * Each ISchoolRepository operation here makes an HTTP call through SchoolService and, for most
 * operations, has Fuel's Gson support turn the JSON reply into the model type. Fuel's
 * responseObject and responseString without a handler block until the request finishes. On
 * success, most operations pass the server's data to a SchoolRepositoryOffline to be stored and
 * run the caller's callback only from that store's completion lambda. The curriculum calls and the
 * learner-count breakdown skip the store and call back directly. On failure the callback is never
 * run; handleAPIError instead shows the error's messages as toasts on the UI thread.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.isSuccessful
import com.github.kittinunf.fuel.gson.responseObject
import com.github.kittinunf.result.Result
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataLists
import za.org.zalvatro.data.models.AgeGroupCount
import za.org.zalvatro.data.models.CurriculumInfo
import za.org.zalvatro.data.models.CurriculumPdfResponse
import za.org.zalvatro.data.models.CurriculumUpdateResponse
import za.org.zalvatro.data.models.Franchisee
import za.org.zalvatro.data.models.Inventory
import za.org.zalvatro.data.models.OtherExpense
import za.org.zalvatro.data.models.OtherIncome
import za.org.zalvatro.data.models.PrepDetails
import za.org.zalvatro.data.models.RatingMatrix
import za.org.zalvatro.data.models.RegistrationChecklist
import za.org.zalvatro.data.models.School
import za.org.zalvatro.data.models.SchoolCalendar
import za.org.zalvatro.data.models.SchoolExpense
import za.org.zalvatro.data.models.SchoolExpenseSummary
import za.org.zalvatro.data.models.SchoolIncome
import za.org.zalvatro.data.models.SchoolIncomeSummary
import za.org.zalvatro.data.models.SchoolPerformanceRevenue
import za.org.zalvatro.data.models.SchoolRevenueDetail
import za.org.zalvatro.data.models.SchoolRevenueSummary
import za.org.zalvatro.data.models.SchoolStandarNonStanderLearner
import za.org.zalvatro.data.models.Targets
import za.org.zalvatro.data.models.YTDIncome
import za.org.zalvatro.service.SchoolService

/**
 * The context goes both to the offline store and, when a request fails, to the toasts that report
 * the error, which cast it to Activity.
 */
class SchoolRepositoryOnline(private val context: Context?) : ISchoolRepository {

    /**
     * A single offline repository, built from the same context, takes every successful result that
     * is stored locally, so later offline reads see what the server last returned.
     */
    private val offline: SchoolRepositoryOffline = SchoolRepositoryOffline(context)

    override fun getFranchiseeById(franchiseeId: Int, callback: (Franchisee?) -> Unit) {
        // Fuel returns a (request, response, result) triple; only the Result is used, so HTTP
        // status and headers reach this method only through a failure.
        val (_, _, result) = SchoolService().getFranchiseeByid(franchiseeId).responseObject<Franchisee>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                // The callback is wrapped in a lambda handed to the offline save, so the caller
                // hears back only after the store has been given the franchisee, and it receives
                // the server's copy.
                offline.saveFranchisee(franchiseeId, data!!, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                // No callback on failure: a caller waiting on the callback gets no signal from
                // this path beyond the toasts.
                handleAPIError(ex)
            }
        }
    }

    override fun saveFranchisee(franchiseeId: Int, franchisee: Franchisee, callback: (Franchisee?) -> Unit) {
        // The edited franchisee is sent, but the object stored and returned is the one the server
        // sends back, so server-side changes win over the argument.
        val (_, _, result) = SchoolService().updateFranchisee(franchiseeId, franchisee).responseObject<Franchisee>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                offline.saveFranchisee(franchiseeId, data!!, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun getSchools(callback: (List<School>?) -> Unit) {
        // Fetches the full school list in one request; the list is deserialized as a whole, not
        // per school.
        val (_, _, result) = SchoolService().getSchools().responseObject<List<School>>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                // Unlike the saveX methods, the set-style offline calls take the data first and
                // the keys after it; keep that order when adding arguments.
                offline.getSchoolsSet(data!!, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()
                handleAPIError(ex)
            }
        }
    }

    override fun curriculumUpdate(curriculumId: String, schoolId: Int, callback: (CurriculumUpdateResponse?) -> Unit) {
        // The update response goes straight to the caller and nothing is written to the offline
        // store, so locally cached data is unchanged by this call.
        val (_, _, result) = SchoolService().updateCurriculum(curriculumId, schoolId).responseObject<CurriculumUpdateResponse>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                callback(data!!)
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun getDataLists(schoolId: Int, callback: (DataLists?) -> Unit) {

        // Data lists are keyed by school, and the offline copy is replaced with whatever this
        // response holds.
        val (_, _, result) = SchoolService().getDataLists(schoolId).responseObject<DataLists>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                offline.getDataListsSet(data!!, schoolId, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun getSchoolById(schoolId: Int, callback: (School?) -> Unit) {
        val (_, _, result) = SchoolService().getSchoolsById(schoolId).responseObject<School>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result
                // The fetched school overwrites the locally saved school under the same id before
                // the caller is notified.
                offline.saveSchool(schoolId, data!!, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun saveSchool(schoolId: Int, school: School, callback: (School?) -> Unit) {
        // As with franchisees, the stored school is the server's reply to the update, not the
        // school passed in.
        val (_, _, result) = SchoolService().updateSchoolsById(schoolId, school).responseObject<School>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                offline.saveSchool(schoolId, data!!, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun getInventories(schoolId: Int, callback: (List<Inventory>?) -> Unit) {
        // The inventory list from the server replaces the local inventories for this school.
        val (_, _, result) = SchoolService().getInventory(schoolId).responseObject<List<Inventory>>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result
                offline.saveInventories(schoolId, data!!, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun saveInventories(schoolId: Int, inventories: List<Inventory>, callback: () -> Unit) {
        // Only success or failure matters here; the response body is read as a string and dropped,
        // and nothing is written offline, so local inventories stay as they were until
        // getInventories runs again.
        val (_, _, result) = SchoolService().storeInventory(schoolId, inventories).responseString()

        when (result) {
            is Result.Success -> {
                callback()
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun getCalendar(schoolId: Int, callback: (SchoolCalendar?) -> Unit) {
        // The calendar is cached per school through getCalendarSet, which takes the calendar
        // before the school id.
        val (_, _, result) = SchoolService().getCalendar(schoolId).responseObject<SchoolCalendar>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                offline.getCalendarSet(data!!, schoolId, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun saveCalendar(schoolId: Int, calendar: SchoolCalendar, callback: (SchoolCalendar?) -> Unit) {
        // The server answers a save with a calendar, and that reply, not the argument, replaces
        // the cached calendar.
        val (_, _, result) = SchoolService().saveCalendar(schoolId, calendar).responseObject<SchoolCalendar>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                offline.getCalendarSet(data!!, schoolId, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun deleteCalendar(schoolId: Int, eventId: Int, callback: (SchoolCalendar?) -> Unit) {
        // The reply to a delete is the school's calendar as the server returns it, and it replaces
        // the cached one, so the local copy matches the server without a separate fetch.
        val (_, _, result) = SchoolService().deleteCalendarEvent(schoolId, eventId).responseObject<SchoolCalendar>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                offline.getCalendarSet(data!!, schoolId, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun getTargets(schoolId: Int, year: Int, month: Int?, callback: (Targets?) -> Unit) {
        // month is nullable and is passed unchanged both to the service and to the offline save,
        // so a null month is forwarded to both.
        val (_, _, result) = SchoolService().getTargets(schoolId, year, month).responseObject<Targets>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                offline.saveTargets(schoolId, year, month, data!!, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun saveTargets(schoolId: Int, year: Int, month: Int?, targets: Targets, callback: () -> Unit) {
        // Only schoolId, year and targets reach the server; month is used just for the offline
        // save. Because the response is ignored, the stored targets are the argument itself.
        val (_, _, result) = SchoolService().saveTargets(schoolId, year, targets).responseString()

        when (result) {
            is Result.Success -> {
                offline.saveTargets(schoolId, year, month, targets, { callback() })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun getExpenseSummary(schoolId: Int, year: Int, callback: (SchoolExpenseSummary?) -> Unit) {
        // The summary is cached under both school and year, matching the year sent in the request.
        val (_, _, result) = SchoolService().getExpenses(schoolId, year).responseObject<SchoolExpenseSummary>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                offline.getExpenseSummarySet(data!!, schoolId, year, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun getExpenseByStaff(schoolId: Int, callback: (List<SchoolExpense>?) -> Unit) {
        // Per-staff expenses are requested with no year and cached per school only.
        val (_, _, result) = SchoolService().getExpensesByStaff(schoolId).responseObject<List<SchoolExpense>>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                offline.getExpenseByStaffSet(data!!, schoolId, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun recordExpenseSalary(schoolId: Int, expenses: List<SchoolExpense>, callback: (SchoolExpenseSummary?) -> Unit) {
        // The server answers with a fresh expense summary, which lets the cache be refreshed
        // without another fetch.
        val (_, _, result) = SchoolService().recordExpenseByStaff(schoolId, expenses).responseObject<SchoolExpenseSummary>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                // There is no year parameter here, so the element at index 1 of today's date, as
                // split by toDate, fills the slot where getExpenseSummary passes year; the summary
                // is cached under that value.
                offline.getExpenseSummarySet(data!!, schoolId, Utils.today().toDate()[1], { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun recordExpensePlus(schoolId: Int, expenses: List<OtherExpense>, callback: (SchoolExpenseSummary?) -> Unit) {
        // Same flow as recordExpenseSalary, but the entries are OtherExpense items posted through
        // the by-type endpoint.
        val (_, _, result) = SchoolService().recordExpenseByType(schoolId, expenses).responseObject<SchoolExpenseSummary>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                // Shares the today-derived cache key with recordExpenseSalary, so either call
                // replaces the same cached summary.
                offline.getExpenseSummarySet(data!!, schoolId, Utils.today().toDate()[1], { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun getIncomeSummary(schoolId: Int, year: Int, callback: (SchoolIncomeSummary?) -> Unit) {
        // Mirrors getExpenseSummary for income: cached under school and year.
        val (_, _, result) = SchoolService().getIncome(schoolId, year).responseObject<SchoolIncomeSummary>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                offline.getIncomeSummarySet(data!!, schoolId, year, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun getIncomeByLearner(schoolId: Int, callback: (List<SchoolIncome>?) -> Unit) {
        // Per-learner income has no year in the request and is cached per school only.
        val (_, _, result) = SchoolService().getIncomeByLearners(schoolId).responseObject<List<SchoolIncome>>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                offline.getIncomeByLearnerSet(data!!, schoolId, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun recordIncomeFees(schoolId: Int, incomes: List<SchoolIncome>, callback: (SchoolIncomeSummary?) -> Unit) {
        // Fee payments are posted per learner; the reply is the updated income summary.
        val (_, _, result) = SchoolService().recordIncomeByLearners(schoolId, incomes).responseObject<SchoolIncomeSummary>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                // The year key comes from index 1 of today's date as converted by toDate, as in
                // the expense recorders, not from any argument.
                offline.getIncomeSummarySet(data!!, schoolId, Utils.today().toDate()[1], { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun recordIncomePlus(schoolId: Int, incomes: List<OtherIncome>, callback: (SchoolIncomeSummary?) -> Unit) {
        // Other income uses the by-type endpoint but stores its summary under the same
        // today-derived key as recordIncomeFees.
        val (_, _, result) = SchoolService().recordIncomeByType(schoolId, incomes).responseObject<SchoolIncomeSummary>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                offline.getIncomeSummarySet(data!!, schoolId, Utils.today().toDate()[1], { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun getRevenueSummary(schoolId: Int, year: Int, month: Int, callback: (SchoolRevenueSummary?) -> Unit) {
        // The service takes month before year, while this method and the offline store take year
        // then month; swapping them here would request the wrong period without any type error,
        // since both are Int.
        val (_, _, result) = SchoolService().getRevenueSummary(schoolId, month, year).responseObject<SchoolRevenueSummary>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                offline.getRevenueSummarySet(data!!, schoolId, year, month, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun getRevenueDetail(schoolId: Int, year: Int, month: Int, callback: (SchoolRevenueDetail?) -> Unit) {
        // Same month-then-year order for the service as getRevenueSummary, with year-then-month
        // kept for the offline key.
        val (_, _, result) = SchoolService().getRevenueDetail(schoolId, month, year).responseObject<SchoolRevenueDetail>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                offline.getRevenueDetailSet(data!!, schoolId, year, month, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun getPerformanceRevenueSummary(schoolId: Int, year: Int, month: Int, callback: (SchoolPerformanceRevenue?) -> Unit) {
        // This service call takes year then month, unlike the two revenue calls above.
        val (_, _, result) = SchoolService().getPerformanceRevenueSummary(schoolId, year, month).responseObject<SchoolPerformanceRevenue>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                offline.getPerformanceRevenueSummarySet(data!!, schoolId, year, month, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun getPerformanceFeeSummary(schoolId: Int, year: Int, month: Int, callback: (SchoolStandarNonStanderLearner?) -> Unit) {
        // The standard and non-standard learner counts are stored through
        // getPerformanceFeeSummarySet under school, year and month.
        val (_, _, result) = SchoolService().getSchoolStandarAndNonStatndardLearnerCountDetails(schoolId, year, month).responseObject<SchoolStandarNonStanderLearner>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                offline.getPerformanceFeeSummarySet(data!!, schoolId, year, month, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun getPerformanceYTDSummary(schoolId: Int, year: Int, callback: (List<YTDIncome>?) -> Unit) {
        // The request carries only schoolId; year is used only as part of the offline key, so the
        // same server list can be stored under different years.
        val (_, _, result) = SchoolService().getYTDIncomeList(schoolId).responseObject<List<YTDIncome>>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                offline.getPerformanceYTDSummarySet(data!!, schoolId, year, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun get5StarRatings(schoolId: Int, callback: (List<RatingMatrix>?) -> Unit) {
        // The rating matrices are cached per school as one list.
        val (_, _, result) = SchoolService().get5StarRatings(schoolId).responseObject<List<RatingMatrix>>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                offline.get5StarRatingsSet(data!!, schoolId, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun getLearnerCountBreakup(schoolId: Int, callback: (AgeGroupCount?) -> Unit) {
        // The age-group breakdown is passed straight to the caller and not stored offline.
        val (_, _, result) = SchoolService().getTotalLearnersBreakup(schoolId).responseObject<AgeGroupCount>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                callback(data!!)
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun getRegistrationChecklist(schoolId: Int, callback: (List<RegistrationChecklist>?) -> Unit) {
        // The checklist statuses from the server replace the local checklist for this school.
        val (_, _, result) = SchoolService().getRegistrationChecklistStatus(schoolId).responseObject<List<RegistrationChecklist>>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                offline.saveRegistrationChecklist(schoolId, data!!, { callback(data) })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun saveRegistrationChecklist(schoolId: Int, checklist: List<RegistrationChecklist>, callback: () -> Unit) {
        // Like saveTargets, the body of a successful response is ignored and the list passed in is
        // what gets stored offline, so it must already hold the final statuses.
        val (_, _, result) = SchoolService().saveRegistrationChecklistStatus(schoolId, checklist).responseString()

        when (result) {
            is Result.Success -> {
                offline.saveRegistrationChecklist(schoolId, checklist, { callback() })
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun getCurriculum(schoolId: Int, ageGroupId: Int, callback: (List<CurriculumInfo>?) -> Unit) {
        // Curriculum entries per school and age group go straight to the caller and are not stored
        // offline.
        val (_, _, result) = SchoolService().getCurriculum(schoolId, ageGroupId).responseObject<List<CurriculumInfo>>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                callback(data!!)
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun getCurriculumPdf(docNumber: String, callback: (CurriculumPdfResponse?) -> Unit) {
        // The PDF response for a document number is returned directly with no local copy.
        val (_, _, result) = SchoolService().getCurriculumPdf(docNumber).responseObject<CurriculumPdfResponse>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                callback(data!!)
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    override fun getCurriculumPrepDetails(curriculumId: String, callback: (List<PrepDetails>?) -> Unit) {
        // Prep details are keyed by curriculum id alone and are not stored offline.
        val (_, _, result) = SchoolService().getCurriculumPrepDetails(curriculumId).responseObject<List<PrepDetails>>()

        when (result) {
            is Result.Success -> {
                val (data, _) = result

                callback(data!!)
            }

            is Result.Failure -> {
                val ex = result.getException()

                handleAPIError(ex)
            }
        }
    }

    /**
     * Reports a failed request to the user; it returns nothing and never calls the operation's
     * callback.
     */
    private fun handleAPIError(ex: FuelError) {
        // Writes the error to standard output, which on Android normally ends up in logcat.
        println(ex)
        // A failure with a 2xx status (for example HTTP 200 with a body Gson cannot parse) has no
        // useful error body, so the exception message is used; for any other status, such as 400,
        // the raw response body is passed on as JSON text.
        val text =
            if (ex.response.isSuccessful) ex.message.toSafeString()
            else ex.response.body().asString("application/json")

        // Utils.handleAPIError turns that text into the list of user-facing messages; an empty
        // list shows no toast at all.
        val messages = Utils.handleAPIError(text)

        (context as Activity).runOnUiThread {
            // One long toast per message; Android queues them, so several messages appear one
            // after another rather than together.
            for (data in messages) {
                Toast.makeText(context, data, Toast.LENGTH_LONG).show()
            }
        }
    }
}
