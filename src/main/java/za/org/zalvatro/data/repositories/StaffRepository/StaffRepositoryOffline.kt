/*
 * Implements IStaffRepository against the on-device SQLite database opened through LocalDB. Staff
 * members, attendance records, daily summaries and exit reasons are each stored as a Gson JSON
 * string in a data_row column, beside the key columns used for lookups. Each overriding method
 * opens its own connection and runs synchronously. It hands its result to the callback before that
 * connection is closed; on an exception it skips the callback and routes the error to
 * handleAPIError. Writes of staff, absence, leaving and attendance rows record whether the device
 * was offline. The internal *Set methods wipe a school's or a date range's rows and write supplied
 * lists in their place. markStaffLeft reads through getStaff, and recordStaffAttendance chains
 * into getStaffAttendanceSummarySet, so those calls open a second connection while the first is
 * still open.
 */
package za.org.zalvatro.data.repositories.StaffRepository

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.widget.Toast
import com.google.gson.Gson
import java.util.UUID
import za.org.zalvatro.common.Role
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.isNotConnected
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.Reason
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.data.models.StaffAttendance
import za.org.zalvatro.data.models.StaffAttendanceSummary
import za.org.zalvatro.data.models.StaffLeft
import za.org.zalvatro.data.sqlite.LocalDB

/**
 * context may be null. The offline flag then falls back to 0, enrolStaff and enrolStaffTemp take
 * the connected path, and handleAPIError casts it to Activity to show messages.
 */
class StaffRepositoryOffline(private val context: Context?):IStaffRepository {
    override fun enrolStaff(staff: Staff, schoolId: Int,callback:(staff: Staff)->Unit) {
        // A fresh helper and connection per call. Opening happens before the try, so a failure
        // here reaches the caller rather than handleAPIError; the finally closes the connection
        // only after the callback has run.
        val db = LocalDB(context).writableDatabase
        try {


            val values = ContentValues()

            // Only a present context that reports no connection takes this branch. Otherwise the
            // staff keeps the caller's id, and the row gets no offline or new_id value at all.
            if (context != null && context.isNotConnected())
            {

                // update to reference only ids
                staff.school_id = staff.school?.id
                staff.country_of_birth_id = staff.country_of_birth?.id
                staff.birth_race_id = staff.birth_race?.id
                staff.role_type_id = staff.role_type?.id
                staff.qualification_type_id= staff.qualification_type?.id
                staff.employment_type_id = staff.employment_type?.id
                staff.kin_relationship_type_id = staff.kin_relationship_type?.id
                staff.kin_city_id = staff.kin_city?.id
                staff.kin_province_id = staff.kin_province?.id

                // Chooses the role by a lower-case substring match against the text of
                // Role.TEACHER. If that text is "TEACHER", a role named "Head Teacher" becomes
                // TEACHER, and anything else, including a null role type, becomes OTHER. This
                // overwrites the id just copied from role_type.
                if (staff.role_type?.name.toSafeString().toLowerCase().contains(Role.TEACHER.toString().toLowerCase()))
                {
                    staff.role_type_id = Role.TEACHER.apply()
                }else{
                    staff.role_type_id = Role.OTHER.apply()
                }


                // Both dates pass through Utils.formatSysDate, the same formatter the attendance
                // queries apply to their date bounds.
                staff.date_of_birth = Utils.formatSysDate(staff.date_of_birth)
                staff.started_on = Utils.formatSysDate(staff.started_on)

                // generate a new id
                val staffId = UUID.randomUUID().toString()
                // The UUID is both the JSON id and the staff_id key, so getStaff and editStaff
                // later find the row by it.
                staff.id = staffId

                values.put("offline",true.toInt())
                values.put("new_id",true.toInt())

            }

            values.put("staff_id",staff.id)
            values.put("school_id",schoolId)
            // The whole Staff object, nested objects included, is serialized; every reader
            // rebuilds the member from this column alone.
            values.put("data_row", Gson().toJson(staff))

            // When Sync sends an offline registration and the server keeps its id, the server's
            // copy replaces the flagged row. replace reports failure by returning -1 rather than
            // throwing, so the callback below runs either way.
            db.replace("staffs", null, values)
            callback(staff)

        }
        catch (e: Exception)
        {
            handleAPIError(e)
        }
        finally {
            db.close()

        }
    }

    /**
     * Returns every row of the school, including members markStaffLeft made inactive, in whatever
     * order SQLite yields them.
     */
    override fun findStaffs(schoolId: Int,callback:(data: List<Staff>)->Unit) {
        val db = LocalDB(context).readableDatabase
        try {

            val cursor: Cursor = db.rawQuery(
                    "SELECT * FROM " +
                            "staffs" +
                            " WHERE school_id=?",

                    arrayOf(schoolId.toString())
            )

            val list = mutableListOf<Staff>()

            // use closes the cursor even when decoding throws; an empty result skips the loop and
            // the callback gets an empty list.
            cursor.use {
            if (cursor.moveToFirst()) {
                do {

                    val data = cursor.getString(cursor.getColumnIndex("data_row"))

                    // A malformed data_row makes Gson throw, which ends in handleAPIError with no
                    // callback.
                    val obj = Gson().fromJson(data, Staff::class.java)
                    list.add(obj)

                } while (cursor.moveToNext())
            }
            }

            callback(list)

        }
        catch (e: Exception)
        {
            handleAPIError(e)
        }
        finally {
            db.close()
        }
    }



    /**
     * Looks up by staff_id alone. When several rows match, only the first one read is passed on;
     * when none match, the callback gets null.
     */
    override fun getStaff( schoolId: Int,staffId: String,callback:(data: Staff?)->Unit) {
        val db = LocalDB(context).readableDatabase
        try {

            val cursor: Cursor = db.rawQuery(
                    "SELECT * FROM " +
                            "staffs" +
                            " WHERE staff_id=?",

                    arrayOf(staffId)
            )

            val list = mutableListOf<Staff>()

            cursor.use {
            if (cursor.moveToFirst()) {
                do {

                    val data = cursor.getString(cursor.getColumnIndex("data_row"))

                    val obj = Gson().fromJson(data, Staff::class.java)
                    list.add(obj)

                } while (cursor.moveToNext())
            }
            }

            callback(list.firstOrNull())

        }
        catch (e: Exception)
        {
            handleAPIError(e)
        }
        finally {
            db.close()
        }
    }

    override fun markStaffLeft(schoolId: Int, staffId: String, StaffLeftData: List<StaffLeft>, callback:()->Unit) {
        // getStaff runs this lambda synchronously inside its own try, before its own finally. This
        // writable connection therefore opens while that readable one is still open. A failure
        // opening it lands in getStaff's catch, and if getStaff itself fails the lambda never
        // runs.
        getStaff( schoolId, staffId)  { staff ->
            val db = LocalDB(context).writableDatabase

            try {

                // Everything below commits as one unit. If any replace or update throws,
                // endTransaction without the success mark rolls it all back, and the outer catch
                // reports it without calling back.
                db.beginTransaction()

                try {

                    // Changes only the in-memory copy, which reaches the database through the
                    // data_row written in the loop. An empty StaffLeftData list therefore leaves
                    // the stored member active, yet callback still runs.
                    staff?.is_active = false.toInt()

                    StaffLeftData.forEach {
                        val values = ContentValues()

                        values.put("school_id",schoolId)
                        values.put("staff_id",staffId)
                        values.put("reason_id",it.reason_id)
                        values.put("comment",it.comment)
                        values.put("date_left",it.leaving_date)
                        // 1 only when a present context reports no connection; a null context
                        // gives 0.
                        values.put("offline",if (context != null) context.isNotConnected().toInt() else 0)


                        // One row per staff member and reason: Sync's write-back replaces the
                        // row flagged offline.
                        db.replace("staffs_marked_left", null, values)

                        // mark this member as left: the staff row keeps the member, now inactive
                        values.clear()
                        values.put("offline",if (context != null) context.isNotConnected().toInt() else 0)
                        values.put("data_row", Gson().toJson(staff))
                        // Runs once per reason with the same content, so two reasons rewrite the
                        // staff row twice, identically.
                        db.update("staffs", values, "staff_id=?", arrayOf(staffId))

                    }


                    db.setTransactionSuccessful()

                }
                finally {
                    db.endTransaction()
                }


                // Reached only after the commit; a rolled-back transaction throws out of the inner
                // finally first.
                callback()
            }
            catch (e: Exception)
            {
                handleAPIError(e)
            }
            finally {
                db.close()
            }
        }
    }



    /**
     * Unlike enrolStaff, the flattening into ids, the teacher/other role choice and the date
     * formatting happen whether or not the device is connected, and the id is never replaced.
     */
    override fun editStaff(staff: Staff, schoolId: Int, callback: (staff: Staff) -> Unit) {
        val db = LocalDB(context).writableDatabase
        try {

            staff.school_id = staff.school?.id
            staff.country_of_birth_id = staff.country_of_birth?.id
            staff.birth_race_id = staff.birth_race?.id
            staff.role_type_id = staff.role_type?.id
            staff.qualification_type_id= staff.qualification_type?.id
            staff.employment_type_id = staff.employment_type?.id
            staff.kin_relationship_type_id = staff.kin_relationship_type?.id
            staff.kin_city_id = staff.kin_city?.id
            staff.kin_province_id = staff.kin_province?.id

            if (staff.role_type?.name.toSafeString().toLowerCase().contains(Role.TEACHER.toString().toLowerCase()))
            {
                staff.role_type_id = Role.TEACHER.apply()
            }else{
                staff.role_type_id = Role.OTHER.apply()
            }


            staff.date_of_birth = Utils.formatSysDate(staff.date_of_birth)
            staff.started_on = Utils.formatSysDate(staff.started_on)

            val values = ContentValues()

          // Overwrites the stored offline value with the current state. An edit made while
          // connected sets it to 0 whatever it held before.
          values.put("offline",if (context != null) context.isNotConnected().toInt() else 0)
            values.put("data_row", Gson().toJson(staff))

            // Matches on staff.id only. If no row has that id, nothing is written and the callback
            // still receives the reworked staff.
            db.update("staffs", values, "staff_id=?", arrayOf(staff.id))
            callback(staff)

        }
        catch (e: Exception)
        {
            handleAPIError(e)
        }
        finally {
            db.close()

        }
    }

    override fun enrolStaffTemp(staffName: String, staffId: String?, schoolId: Int, callback: (member: Staff) -> Unit) {
        val db = LocalDB(context).writableDatabase
        try {

            val values = ContentValues()

            // Splits on single spaces after trimming. "Ann Bea Cole" gives first Ann, middle Bea,
            // last Cole, and "Ann" gives empty middle and last. With four words the third is
            // dropped, and a double space yields an empty middle word.
            val split: List<String> = staffName.trim().split(' ')


            val staff = Staff()

            staff.first_name = split.first()
            staff.middle_name = if (split.size>2) split.get(1) else ""
            staff.last_name = if (split.size > 1) split.last() else ""
            // A temporary member starts today, formatted the same way as enrolStaff's dates.
            staff.started_on =Utils.formatSysDate(Utils.today())
            staff.school_id = schoolId
            staff.is_temporary =true.toInt()

            if (context != null && context.isNotConnected())
            {
                // generate a new id
                val memberId =  UUID.randomUUID().toString()
                staff.id = memberId

                values.put("offline",true.toInt())
                values.put("new_id",true.toInt())

            }
            else{
                // When connected, or with a null context, the caller's staffId becomes the id,
                // possibly null, and no offline or new_id flags are set.
                staff.id = staffId
            }

            values.put("staff_id",staff.id)
            values.put("school_id",schoolId)
            values.put("data_row", Gson().toJson(staff))

            // insert rather than replace, so an existing staff_id is not overwritten. A constraint
            // failure makes insert return -1 without throwing, and the callback still runs.
            db.insert("staffs", null, values)
            callback(staff)

        }
        catch (e: Exception)
        {
            handleAPIError(e)

        }
        finally {
            db.close()

        }
    }

    override fun getStaffAttendanceSummary(schoolId: Int, fromDate: String, toDate: String, callback: (data: List<StaffAttendanceSummary>) -> Unit) {
        val db = LocalDB(context).readableDatabase
        try {

            // BETWEEN includes both ends. Both bounds go through formatSysDate, so they are
            // compared in the form recordStaffAttendance writes.
            val cursor: Cursor = db.rawQuery(
                    "SELECT * FROM " +
                            "staffs_attendance_summary" +
                            " WHERE school_id=? and attendance_date BETWEEN ? and ?",

                    arrayOf(schoolId.toString(),
                            Utils.formatSysDate(fromDate),
                            Utils.formatSysDate(toDate)
                    )
            )

            val list = mutableListOf<StaffAttendanceSummary>()

            cursor.use {
            if (cursor.moveToFirst()) {
                do {

                    val data = cursor.getString(cursor.getColumnIndex("data_row"))

                    val obj = Gson().fromJson(data, StaffAttendanceSummary::class.java)
                    list.add(obj)

                } while (cursor.moveToNext())
            }
            }

            callback(list)

        }
        catch (e: Exception)
        {
            handleAPIError(e)
        }
        finally {
            db.close()
        }
    }

    override fun getStaffAttendance(schoolId: Int, fromDate: String, toDate: String, callback: (data: List<StaffAttendance>) -> Unit) {
        val db = LocalDB(context).readableDatabase
        try {

            // Same inclusive, formatted range as the summary query, over individual attendance
            // records.
            val cursor: Cursor = db.rawQuery(
                    "SELECT * FROM " +
                            "staffs_attendance" +
                            " WHERE school_id=? and attendance_date BETWEEN ? and ?",

                    arrayOf(schoolId.toString(),
                            Utils.formatSysDate(fromDate),
                            Utils.formatSysDate(toDate)
                    )
            )

            val list = mutableListOf<StaffAttendance>()

            cursor.use {
            if (cursor.moveToFirst()) {
                do {

                    val data = cursor.getString(cursor.getColumnIndex("data_row"))

                    val obj = Gson().fromJson(data, StaffAttendance::class.java)
                    list.add(obj)

                } while (cursor.moveToNext())
            }
            }

            callback(list)
        }
        catch (e: Exception)
        {
            handleAPIError(e)
        }
        finally {
            db.close()
        }
    }

    override fun recordStaffAttendance(data: List<StaffAttendance>, schoolId: Int, attendanceDate: String, callback: () -> Unit) {
        val db = LocalDB(context).writableDatabase
        try {

            db.beginTransaction()

            try {

                // Clears this school's records for the one formatted date, so resubmitting a day
                // replaces its earlier list rather than adding to it. An empty data list leaves
                // the day with no records.
                db.delete("staffs_attendance", "school_id=? and attendance_date=?", arrayOf(schoolId.toString(),     Utils.formatSysDate(attendanceDate)   ))



                data.forEach { it ->
                    val values = ContentValues()
                    values.put("staff_id",it.staffId)
                    values.put("attendance_date",  Utils.formatSysDate(attendanceDate)  )
                    values.put("school_id",schoolId)
                    values.put("offline",if (context != null) context.isNotConnected().toInt() else 0)
                    // Each record keeps its own JSON; the date column uses the method's argument,
                    // not a field of the record.
                    values.put("data_row", Gson().toJson(it))

                    db.insert("staffs_attendance", null, values)
                }

                db.setTransactionSuccessful()

            }
            finally {
                // The attendance transaction is closed before the summary is touched, so a later
                // summary failure does not undo these rows.
                db.endTransaction()
            }

            // update the daily summary
            val listOfSummary = mutableListOf<StaffAttendanceSummary>()
            // The count is the number of records passed, whatever each holds. For example, 12
            // records give a summary of (date, 12).
            listOfSummary.add(StaffAttendanceSummary(Utils.formatSysDate(attendanceDate), data.size))
            // Passing the date as both bounds deletes and rewrites only that day's summary row.
            // This opens a second connection while db is open, and its errors land in this
            // method's catch, which skips callback.
            getStaffAttendanceSummarySet(listOfSummary,schoolId, attendanceDate,attendanceDate)
            {
                callback()
            }

        }
        catch (e: Exception)
        {
            handleAPIError(e)
        }
        finally {
            db.close()

        }
    }

    /**
     * Writes a single absence row with the reason text and returns; staffs_attendance and the
     * summary are left untouched.
     */
    override fun markStaffAbsent(schoolId: Int, staffId: String, reason: String, attendanceDate: String, callback: () -> Unit) {
        val db = LocalDB(context).writableDatabase
        try {


            val values = ContentValues()

            values.put("school_id",schoolId)
            values.put("staff_id",staffId)
            values.put("reason",reason)
            // Stored as passed, without going through formatSysDate like the attendance dates.
            values.put("date_absent", attendanceDate)
            values.put("offline",if (context != null) context.isNotConnected().toInt() else 0)

            // One row per staff member: a later reason, or Sync's write-back, replaces it.
            db.replace("staffs_marked_absent", null, values)

            callback()

        }
        catch (e: Exception)
        {
            handleAPIError(e)

        }
        finally {
            db.close()

        }
    }


    /**
     * Has no catch, so errors propagate to the caller after endTransaction rolls back. use closes
     * the connection either way, and callback runs only after a commit.
     */
    internal fun findStaffsSet(data: List<Staff>, schoolId: Int?, callback: () -> Unit) {
        LocalDB(context).writableDatabase.use { db ->

            db.beginTransaction()

            try {


                // A null schoolId clears every staff row; otherwise only that school's rows go,
                // before the given list is written. Rows still flagged offline are kept until Sync
                // has sent them, and the server's copy of one does not replace it (the insert
                // fails on the key).
                if (schoolId == null) {
                    db.delete("staffs" , "offline=0", null)
                }
                else{
                    db.delete("staffs" , "school_id=? and offline=0",  arrayOf(schoolId.toString()))
                }

                data.forEach {

                    val values = ContentValues()
                    values.put("staff_id",it.id)
                    // Taken from each staff's own field, not the schoolId argument, so entries
                    // carrying another school's id are stored under that id.
                    values.put("school_id",it.school_id)
                    // Rows written here take the current connection state as their offline value,
                    // just as locally made edits do.
                    values.put("offline",if (context != null) context.isNotConnected().toInt() else 0)
                    values.put("data_row", Gson().toJson(it))
                    db.insert("staffs", null, values)

                }

                db.setTransactionSuccessful()

            }
            finally {
                db.endTransaction()
            }


            callback()
        }
    }

    /**
     * Prints the exception, then shows messages on the UI thread because callers may run off it.
     * The cast assumes the context is an Activity.
     */
    private fun handleAPIError(ex: Exception) {
        println(ex)

        // Utils.handleAPIError turns the message, passed through toSafeString, into a list of
        // texts. Each text becomes its own long toast, shown one after another.
        val result = Utils.handleAPIError(ex.message.toSafeString())

        (this.context as Activity).runOnUiThread {

            result.forEach {
                Toast.makeText(this.context, it, Toast.LENGTH_LONG).show()
            }


        }

    }


    /**
     * Deletes the school's summaries in the formatted range, then inserts the given ones. Like the
     * other *Set methods it has no catch, and callback runs only after a commit.
     */
    internal fun getStaffAttendanceSummarySet(data: List<StaffAttendanceSummary>,schoolId: Int,fromDate: String,toDate: String ,callback: () -> Unit) {
        LocalDB(context).writableDatabase.use { db ->

            db.beginTransaction()

            try {

                db.delete("staffs_attendance_summary" , "school_id=? and attendance_date BETWEEN ? and ?",  arrayOf(schoolId.toString()
                        ,  Utils.formatSysDate(fromDate) ,  Utils.formatSysDate(toDate) ))

                data.forEach {

                    val values = ContentValues()
                    // Stored as the summary carries it, not formatted. Summaries whose dates fall
                    // outside the deleted range are added alongside older rows.
                    values.put("attendance_date", it.day_of_attendance)
                    values.put("school_id",schoolId)
                    values.put("data_row", Gson().toJson(it))
                    db.insert("staffs_attendance_summary", null, values)

                }

                db.setTransactionSuccessful()

            }
            finally {
                db.endTransaction()
            }


            callback()
        }
    }


    /**
     * Replaces the school's attendance records in the formatted range with the given list. No
     * offline value is written for these rows.
     */
    internal fun getStaffAttendanceSet(data: List<StaffAttendance>, schoolId: Int,fromDate: String,toDate: String,callback: () -> Unit) {
        LocalDB(context).writableDatabase.use { db ->

            db.beginTransaction()

            try {

              db.delete("staffs_attendance" , "school_id=? and attendance_date BETWEEN ? and ?",  arrayOf(schoolId.toString()
                        ,  Utils.formatSysDate(fromDate) ,  Utils.formatSysDate(toDate) ))

                data.forEach {

                    val values = ContentValues()

                    values.put("staff_id",it.staffId)
                    values.put("school_id",schoolId)
                    // A null day becomes an empty string, which falls outside any BETWEEN range
                    // the readers query.
                    values.put("attendance_date",it.day_of_attendance.orEmpty())
                    values.put("data_row", Gson().toJson(it))
                    db.insert("staffs_attendance", null, values)

                }


                db.setTransactionSuccessful()

            }
            finally {
                db.endTransaction()
            }


            callback()
        }
    }

    override fun getStaffExitReason(schoolId: Int, callback: (data: List<Reason>) -> Unit) {
        val db = LocalDB(context).readableDatabase
        try {

            // The reasons table has no school column in this query, so every stored reason is
            // returned whatever schoolId is.
            val cursor: Cursor = db.rawQuery(
                    "SELECT * FROM " +
                            "reasons",
                    null
            )

            val list = mutableListOf<Reason>()

            cursor.use {
            if (cursor.moveToFirst()) {
                do {

                    val data = cursor.getString(cursor.getColumnIndex("data_row"))

                    val obj = Gson().fromJson(data, Reason::class.java)
                    list.add(obj)

                } while (cursor.moveToNext())
            }
            }

            callback(list)

        }
        catch (e: Exception)
        {
            handleAPIError(e)
        }
        finally {
            db.close()
        }
    }

    internal fun findStaffExitReasonSet(data: List<Reason>, schoolId: Int?, callback: () -> Unit) {
        LocalDB(context).writableDatabase.use { db ->

            db.beginTransaction()

            try {

                // Clears every reason, offline ones included, before the list is written, so an
                // empty list leaves no reasons at all.
                db.delete("reasons", null, null)

                data.forEach {

                    val values = ContentValues()

                    values.put("id",it.id)
                    values.put("reason", it.reason)
                    values.put("offline",if (context != null) context.isNotConnected().toInt() else 0)
                    values.put("data_row", Gson().toJson(it))
                    db.insert("reasons", null, values)

                }

                db.setTransactionSuccessful()

            }
            finally {
                db.endTransaction()
            }


            callback()
        }
    }

    /**
     * Delete-then-insert keeps at most one percentage row per staff member written here, stored as
     * the text given.
     */
    internal fun storeStaffAttendancePercentage(data: String, schoolId: Int?,staff_id: String,callback: () -> Unit) {
        LocalDB(context).writableDatabase.use { db ->

            db.beginTransaction()

            try {

                // first of all remove all rows for a specific staff member
                db.delete("staff_attendance_percentage", "staff_id=?", arrayOf(staff_id))


                // store the percentage for a staff
                val values = ContentValues()
                values.put("staff_id",staff_id)
                values.put("percentage", data)
                values.put("offline",if (context != null) context.isNotConnected().toInt() else 0)
                db.insert("staff_attendance_percentage", null, values)

                db.setTransactionSuccessful()

            }
            finally {
                db.endTransaction()
            }


            callback()
        }
    }

    override fun fetchStaffAttendancePercentage(schoolId: Int, staffId: String, callback: (data: String) -> Unit) {
        val db = LocalDB(context).readableDatabase
        try {

            val cursor: Cursor = db.rawQuery(
                    "SELECT * FROM " +
                            "staff_attendance_percentage" +
                            " WHERE staff_id=?",

                    arrayOf(staffId)
            )

            // Stays empty when no row matches; otherwise it holds the percentage of the last row
            // read.
            var data: String = ""

            cursor.use {
            if (cursor.moveToFirst()) {
                do {
                    data = cursor.getString(cursor.getColumnIndex("percentage"))

                }while (cursor.moveToNext())
            }
            }

            callback(data)

        }
        catch (e: Exception)
        {
            handleAPIError(e)
        }
        finally {
            db.close()
        }
    }

    /**
     * Same one-row-per-member replacement as storeStaffAttendancePercentage, in the table for
     * module attendance.
     */
    internal fun storeStaffModulesAttendancePercentage(data: String, schoolId: Int?,staff_id: String,callback: () -> Unit) {
        LocalDB(context).writableDatabase.use { db ->

            db.beginTransaction()

            try {

                // first of all remove all rows for a specific staff member
                db.delete("staff_modules_attendance_percentage", "staff_id=?", arrayOf(staff_id))


                // store the percentage for a staff
                val values = ContentValues()
                values.put("staff_id",staff_id)
                values.put("percentage", data)
                values.put("offline",if (context != null) context.isNotConnected().toInt() else 0)
                db.insert("staff_modules_attendance_percentage", null, values)

                db.setTransactionSuccessful()

            }
            finally {
                db.endTransaction()
            }


            callback()
        }
    }

    override fun fetchStaffModulesAttendancePercentage(schoolId: Int, staffId: String, callback: (data: String) -> Unit) {
        val db = LocalDB(context).readableDatabase
        try {

            val cursor: Cursor = db.rawQuery(
                    "SELECT * FROM " +
                            "staff_modules_attendance_percentage" +
                            " WHERE staff_id=?",

                    arrayOf(staffId)
            )

            // Empty when nothing matches; otherwise the last matching row's percentage text.
            var data: String = ""

            cursor.use {
            if (cursor.moveToFirst()) {
                do {
                    data = cursor.getString(cursor.getColumnIndex("percentage"))

                }while (cursor.moveToNext())
            }
            }

            callback(data)

        }
        catch (e: Exception)
        {
            handleAPIError(e)
        }
        finally {
            db.close()
        }
    }

}
