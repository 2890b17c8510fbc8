/*
 * Staff operations that go to the server first and then copy the result into the local store. Each
 * public method makes a blocking Fuel request through a new StaffService and reads only the Result
 * from the returned triple. On success it usually hands the server's data to the matching
 * StaffRepositoryOffline method and calls the caller's callback from inside that method's own
 * callback. getStaff is the exception: it returns server data without storing it. On failure every
 * method calls handleAPIError, which shows the error as toasts, and the caller's callback is never
 * invoked.
 */
package za.org.zalvatro.data.repositories.StaffRepository

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.isSuccessful
import com.github.kittinunf.fuel.gson.responseObject
import com.github.kittinunf.result.Result
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.ModulesAttendance
import za.org.zalvatro.data.models.Reason
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.data.models.StaffAttendance
import za.org.zalvatro.data.models.StaffAttendanceSummary
import za.org.zalvatro.data.models.StaffLeft
import za.org.zalvatro.service.StaffService

/**
 * The context is passed to the offline repository and is also used to show errors, where
 * handleAPIError casts it to Activity, so error toasts need an Activity here.
 */
class StaffRepositoryOnline(private val context: Context?) :
    IStaffRepository {

    /**
     * Local store that receives the data after each successful server call, so local data only
     * changes once the server has accepted it.
     */
    private val offline = StaffRepositoryOffline(context)

    override fun enrolStaff(staff: Staff, schoolId: Int, callback: (Staff) -> Unit) {
        // Fuel's responseObject without a handler blocks until the reply arrives, so these methods
        // must run off the main thread. The request and response parts of the triple are not used.
        val (_, _, result) = StaffService().enrolStaff(staff, schoolId)
            .responseObject<Staff>()
        when (result) {
            is Result.Success -> {
                val student = result.get()
                // The Staff returned by the server is stored rather than the input object, so any
                // server-assigned fields reach the local record. The callback gets whatever the
                // offline enrol hands back.
                offline.enrolStaff(student, schoolId) {
                    callback(it)
                }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    override fun findStaffs(schoolId: Int, callback: (List<Staff>) -> Unit) {
        val (_, _, result) = StaffService().findStaffs(schoolId)
            .responseObject<List<Staff>>()
        when (result) {
            is Result.Success -> {
                val staffs = result.get()
                // The whole server list is written locally, but the callback receives the list as
                // fetched, not read back from the store.
                offline.findStaffsSet(staffs, schoolId) {
                    callback(staffs)
                }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    override fun getStaff(schoolId: Int, staffId: String, callback: (Staff?) -> Unit) {
        val (_, _, result) = StaffService().getStaff(schoolId, staffId)
            .responseObject<Staff>()
        when (result) {
            is Result.Success -> {
                val staff = result.get()
                // No local caching here, so a failed call leaves the caller with no callback and
                // no fallback data.
                callback(staff)
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    override fun markStaffLeft(
        schoolId: Int,
        staffId: String,
        StaffLeftData: List<StaffLeft>,
        callback: () -> Unit
    ) {
        // Only success or failure matters. The response text is discarded.
        val (_, _, result) = StaffService().markLeft(schoolId, staffId, StaffLeftData)
            .responseString()
        when (result) {
            is Result.Success -> {
                // The same inputs sent to the server are replayed locally so both sides record the
                // same departure.
                offline.markStaffLeft(schoolId, staffId, StaffLeftData) {
                    callback()
                }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    override fun editStaff(staff: Staff, schoolId: Int, callback: (Staff) -> Unit) {
        val (_, _, result) = StaffService().editStaff(staff, schoolId)
            .responseObject<Staff>()
        when (result) {
            is Result.Success -> {
                val student = result.get()
                offline.editStaff(student, schoolId) {
                    // Unlike enrolStaff, the callback gets the server object directly rather than
                    // the value passed back by the offline method.
                    callback(student)
                }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    override fun enrolStaffTemp(staffName: String, staffId: String?, schoolId: Int, callback: (Staff) -> Unit) {
        // The staffId argument is not sent. The server assigns the id for a temporary staff
        // member.
        val (_, _, result) = StaffService().enrolStaffTemp(staffName, schoolId)
            .responseObject<Staff>()
        when (result) {
            is Result.Success -> {
                val staffTemp = result.get()
                // The server-assigned id from the response is used for the local record, not the
                // staffId argument.
                offline.enrolStaffTemp(staffName, staffTemp.id, schoolId) {
                    callback(it)
                }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    override fun getStaffAttendanceSummary(schoolId: Int, fromDate: String, toDate: String, callback: (List<StaffAttendanceSummary>) -> Unit) {
        val (_, _, result) = StaffService().getStaffAttendanceSummary(schoolId, fromDate, toDate)
            .responseObject<List<StaffAttendanceSummary>>()
        when (result) {
            is Result.Success -> {
                val staffAttSummary = result.get()
                // The summary is stored together with its school and date range, and the callback
                // gets the fetched list.
                offline.getStaffAttendanceSummarySet(staffAttSummary, schoolId, fromDate, toDate) {
                    callback(staffAttSummary)
                }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    override fun getStaffAttendance(schoolId: Int, fromDate: String, toDate: String, callback: (List<StaffAttendance>) -> Unit) {
        val (_, _, result) = StaffService().getStaffAttendance(schoolId, fromDate, toDate)
            .responseObject<List<StaffAttendance>>()
        when (result) {
            is Result.Success -> {
                val staffAtt = result.get()
                offline.getStaffAttendanceSet(staffAtt, schoolId, fromDate, toDate) {
                    callback(staffAtt)
                }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    override fun recordStaffAttendance(
        data: List<StaffAttendance>,
        schoolId: Int,
        attendanceDate: String,
        callback: () -> Unit
    ) {
        // attendanceDate is not part of the request. It is used only for the local record.
        val (_, _, result) = StaffService().recordStaffAttendance(data, schoolId)
            .responseString()
        when (result) {
            is Result.Success -> {
                offline.recordStaffAttendance(data, schoolId, attendanceDate) {
                    callback()
                }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    override fun markStaffAbsent(
        schoolId: Int,
        staffId: String,
        reason: String,
        attendanceDate: String,
        callback: () -> Unit
    ) {
        // The absence reason and date are sent to the server first. The local store records the
        // same values only after the server succeeds.
        val (_, _, result) = StaffService().markAbsent(schoolId, staffId, reason, attendanceDate)
            .responseString()
        when (result) {
            is Result.Success -> {
                offline.markStaffAbsent(schoolId, staffId, reason, attendanceDate) {
                    callback()
                }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    override fun getStaffExitReason(
        schoolId: Int,
        callback: (List<Reason>) -> Unit
    ) {
        val (_, _, result) = StaffService().getStaffExitReasonList(schoolId)
            .responseObject<List<Reason>>()
        when (result) {
            is Result.Success -> {
                val resp = result.get()
                // Exit reasons are cached per school before being passed to the callback.
                offline.findStaffExitReasonSet(resp, schoolId) {
                    callback(resp)
                }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    override fun fetchStaffAttendancePercentage(
        schoolId: Int,
        staffId: String,
        callback: (String) -> Unit
    ) {
        val (_, _, result) = StaffService().fetchStaffAttendancePercentage(schoolId, staffId)
            .responseString()
        when (result) {
            is Result.Success -> {
                val data = result.get()
                // The response is already a String, so toString leaves it unchanged. The raw body
                // is stored and returned as is.
                offline.storeStaffAttendancePercentage(data.toString(), schoolId, staffId) { callback(data.toString()) }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    override fun fetchStaffModulesAttendancePercentage(schoolId: Int, staffId: String, callback: (String) -> Unit) {
        val (_, _, result) = StaffService().fetchStaffModulesAttendancePercentage(schoolId, staffId)
            .responseObject<ModulesAttendance>()
        when (result) {
            is Result.Success -> {
                val attendanceSummary: ModulesAttendance? = result.get()
                // If the server sends no data field, Kotlin's nullable toString produces the text
                // "null", which is then stored and passed to the callback.
                offline.storeStaffModulesAttendancePercentage(attendanceSummary?.data.toString(), schoolId, staffId) { callback(attendanceSummary?.data.toString()) }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * Builds an error text from a failed call, turns it into messages through
     * Utils.handleAPIError, and shows each message as a long toast.
     */
    private fun handleAPIError(ex: FuelError) {
        println(ex)
        val errorMsg =
            if (ex.response.isSuccessful)
                ex.message.toSafeString()
            else
                ex.response.body().asString(("application/json"))

        // Each entry of the returned collection becomes one separate toast.
        val errors = Utils.handleAPIError(errorMsg)
        (context as Activity).runOnUiThread {
            for (err in errors) Toast.makeText(context, err, Toast.LENGTH_LONG).show()
        }
    }
}
