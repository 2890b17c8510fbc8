/*
 * Reads staff records kept on the device for offline use (staff created on the device and staff
 * already known, attendance, absences, departures and assessment responses) and deletes staff rows
 * registered on the device. Most reads parse the JSON in each row's data_row column with Gson,
 * while the left and absent tables are read column by column into model constructors. Each call
 * opens and closes its own database and cursor, so calls share no state and need no order.
 * Failures are caught and shown as toasts via handleAPIError, and the call returns what it had
 * gathered: a partial or empty list, or null.
 */
package za.org.zalvatro.data.repositories.OfflineRepository

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.widget.Toast

import com.google.gson.Gson

import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.SharedAssessmentResponse
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.data.models.StaffAbsent
import za.org.zalvatro.data.models.StaffAttendance
import za.org.zalvatro.data.models.StaffLeft
import za.org.zalvatro.data.sqlite.LocalDB

/**
 * Offline read and cleanup access for staff data, taking a Context that must be an Activity for
 * error toasts to be shown.
 */
class StaffData(private val context: Context?) {

    fun getRegisteredStaffs(schoolId: Int): List<Staff> {
        val db: SQLiteDatabase = LocalDB(context).readableDatabase
        val records: MutableList<Staff> = ArrayList()
        // Declared outside try so finally can close it; it stays null when rawQuery throws, hence
        // the ?. there.
        var cursor: Cursor? = null
        try {
            // new_id=1 picks staff registered on this device, the rows deleteRegisteredStaff later
            // drops once they are sent.
            val selectQuery = "SELECT * FROM staffs WHERE school_id=? and offline=1 and new_id=1"
            cursor = db.rawQuery(selectQuery, arrayOf(schoolId.toString()))

            if (cursor.moveToFirst()) {
                do {
                    val dataRow = cursor.getString(cursor.getColumnIndex("data_row"))
                    val data = Gson().fromJson(dataRow, Staff::class.java)
                    records.add(data)
                } while (cursor.moveToNext())
            }
        }catch (ex: Exception) {
            handleAPIError(ex)
        }
        finally {
            // The cursor is closed before the database it reads from, and this also runs after a
            // partial read, so the query's resources are freed on every path.
            cursor?.close()
            db.close()
        }

        return records
    }

    fun getEditedStaffs(schoolId: Int): List<Staff> {
        val db: SQLiteDatabase = LocalDB(context).readableDatabase
        val records: MutableList<Staff> = ArrayList()
        var cursor: Cursor? = null
        try {
            // new_id=0 picks offline staff rows not created on this device, the complement of
            // getRegisteredStaffs for rows whose new_id is 0 or 1.
            val selectQuery = "SELECT * FROM staffs WHERE school_id=? and offline=1 and new_id=0"
            cursor = db.rawQuery(selectQuery, arrayOf(schoolId.toString()))

            if (cursor.moveToFirst()) {
                do {
                    val dataRow = cursor.getString(cursor.getColumnIndex("data_row"))
                    val data = Gson().fromJson(dataRow, Staff::class.java)
                    records.add(data)
                } while (cursor.moveToNext())
            }
        }catch (ex: Exception) {
            handleAPIError(ex)
        }
        finally {
            cursor?.close()
            db.close()
        }

        return records
    }

    /**
     * Returns every offline attendance row for the school; if parsing fails partway, the rows
     * already parsed are still returned.
     */
    fun getStaffAttendance(schoolId: Int): List<StaffAttendance> {
        val db: SQLiteDatabase = LocalDB(context).readableDatabase
        val records: MutableList<StaffAttendance> = ArrayList()
        var cursor: Cursor? = null
        try {
            val selectQuery = "SELECT * FROM staffs_attendance WHERE school_id=? and offline=1"
            cursor = db.rawQuery(selectQuery, arrayOf(schoolId.toString()))

            if (cursor.moveToFirst()) {
                do {
                    val dataRow = cursor.getString(cursor.getColumnIndex("data_row"))
                    val data = Gson().fromJson(dataRow, StaffAttendance::class.java)
                    records.add(data)
                } while (cursor.moveToNext())
            }
        }catch (ex: Exception) {
            handleAPIError(ex)
        }
        finally {
            cursor?.close()
            db.close()
        }

        return records
    }

    fun getStaffsLeft(schoolId: Int): List<StaffLeft> {
        val db: SQLiteDatabase = LocalDB(context).readableDatabase
        val records: MutableList<StaffLeft> = ArrayList()
        var cursor: Cursor? = null
        try {
            val selectQuery = "SELECT * FROM staffs_marked_left WHERE school_id=? and offline=1"
            cursor = db.rawQuery(selectQuery, arrayOf(schoolId.toString()))

            if (cursor.moveToFirst()) {
                do {
                    // These tables have no data_row: each field is its own column, so StaffLeft is
                    // built positionally and the argument order must match its constructor.
                    val staffId = cursor.getString(cursor.getColumnIndex("staff_id"))
                    // The reason_id column goes into the second argument, named reasonIds here, as
                    // a raw string with no splitting.
                    val reasonIds = cursor.getString(cursor.getColumnIndex("reason_id"))
                    val reason = cursor.getString(cursor.getColumnIndex("comment"))
                    val dateLeft = cursor.getString(cursor.getColumnIndex("date_left"))
                    records.add(StaffLeft(staffId, reasonIds, reason, dateLeft))
                } while (cursor.moveToNext())
            }
        }catch (ex: Exception) {
            handleAPIError(ex)
        }
        finally {
            cursor?.close()
            db.close()
        }

        return records
    }

    /**
     * Once Sync has sent a staff member registered offline, drops the row made on this device. A
     * row that the server's copy replaced (same id) is no longer new_id=1 and stays.
     */
    fun deleteRegisteredStaff(staffId: String) {
        val db: SQLiteDatabase = LocalDB(context).writableDatabase
        try {
            // Only rows with new_id=1 match, so an id held as server data is never removed here;
            // the deleted-row count is ignored.
            db.delete("staffs", "staff_id=? and new_id=1", arrayOf(staffId))
        }catch (ex: Exception) {
            handleAPIError(ex)
        }
        finally {
            db.close()
        }
    }

    fun getStaffsAbsent(schoolId: Int): List<StaffAbsent> {
        val db: SQLiteDatabase = LocalDB(context).readableDatabase
        val records: MutableList<StaffAbsent> = ArrayList()
        var cursor: Cursor? = null
        try {
            val selectQuery = "SELECT * FROM staffs_marked_absent WHERE school_id=? and offline=1"
            cursor = db.rawQuery(selectQuery, arrayOf(schoolId.toString()))

            if (cursor.moveToFirst()) {
                do {
                    val staffId = cursor.getString(cursor.getColumnIndex("staff_id"))
                    // Absences keep the reason text in a column named reason, unlike
                    // staffs_marked_left, which uses comment.
                    val reason = cursor.getString(cursor.getColumnIndex("reason"))
                    val dateAbsent = cursor.getString(cursor.getColumnIndex("date_absent"))
                    records.add(StaffAbsent(staffId, reason, dateAbsent))
                } while (cursor.moveToNext())
            }
        }catch (ex: Exception) {
            handleAPIError(ex)
        }
        finally {
            cursor?.close()
            db.close()
        }

        return records
    }

    fun getStaffAssessment(): List<AssessmentResponse> {
        val db: SQLiteDatabase = LocalDB(context).readableDatabase
        val records: MutableList<AssessmentResponse> = ArrayList()
        var cursor: Cursor? = null
        try {
            // Takes no school id, so offline responses from every school are returned; the filter
            // keeps only rows whose age_group_id is NULL.
            val selectQuery = "SELECT * FROM assessment_responses WHERE age_group_id IS NULL and offline=1"
            // The query has no placeholders, so the selection arguments are null.
            cursor = db.rawQuery(selectQuery, null)

            if (cursor.moveToFirst()) {
                do {
                    val dataRow = cursor.getString(cursor.getColumnIndex("data_row"))
                    val data = Gson().fromJson(dataRow, AssessmentResponse::class.java)
                    records.add(data)
                } while (cursor.moveToNext())
            }
        }catch (ex: Exception) {
            handleAPIError(ex)
        }
        finally {
            cursor?.close()
            db.close()
        }

        return records
    }

    /**
     * Looks up one shared response by teacher id, bound as given; null when no row matches or
     * parsing fails on the first row.
     */
    fun getStaffSharedAssessment(teacherId: String): SharedAssessmentResponse?{
        val db: SQLiteDatabase = LocalDB(context).readableDatabase
        val records: MutableList<SharedAssessmentResponse> = ArrayList()
        var cursor: Cursor? = null
        try {
            val selectQuery = "SELECT * FROM assessment_responses_shared WHERE teacher_id=? and offline=1"
            cursor = db.rawQuery(selectQuery, arrayOf(teacherId))

            if (cursor.moveToFirst()) {
                do {
                    val dataRow = cursor.getString(cursor.getColumnIndex("data_row"))
                    val data = Gson().fromJson(dataRow, SharedAssessmentResponse::class.java)
                    records.add(data)
                } while (cursor.moveToNext())
            }
        }catch (ex: Exception) {
            handleAPIError(ex)
        }
        finally {
            cursor?.close()
            db.close()
        }

        // With several matching rows only the first in SQLite's unspecified order is returned; the
        // rest are parsed and discarded.
        return records.firstOrNull()
    }

    /**
     * Behaves like SchoolData's helper: logs the exception, maps its message through
     * Utils.handleAPIError and shows each resulting string as a long toast.
     */
    private fun handleAPIError(ex: Exception){
        println(ex)
        val errorMessage = ex.message.toSafeString()
        val errors = Utils.handleAPIError(errorMessage)
        val currentActivity = context as Activity
        // runOnUiThread posts the toasts when called off the main thread, so the read methods can
        // run on a worker thread.
        currentActivity.runOnUiThread {
            for(error in errors) {
                Toast.makeText(currentActivity, error, Toast.LENGTH_LONG).show()
            }
        }
    }
}
