/*
 * Keeps classes, learner moves and class attendance in a local SQLite database opened through
 * LocalDB, as the offline implementation of IClassRepository. Class and attendance rows store the
 * whole model as Gson JSON in a data_row column, beside key columns used for lookups and deletes.
 * Learner changes read a school's full learner list with LearnerRepositoryOffline.findLearners,
 * edit the matching objects in place, and write the whole list back with findLearnersSet. Each
 * overriding method reports success through its callback and sends any exception it catches to
 * handleAPIError, which shows Toast messages instead of rethrowing.
 */
package za.org.zalvatro.data.repositories.ClassRepository

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.widget.Toast
import com.google.gson.Gson
import java.util.UUID
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.isNotConnected
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.LearnerAttendance
import za.org.zalvatro.data.models.LearnerAttendanceSummary
import za.org.zalvatro.data.repositories.LearnerRepository.LearnerRepositoryOffline
import za.org.zalvatro.data.repositories.SchoolRepository.SchoolRepositoryOffline
import za.org.zalvatro.data.sqlite.LocalDB

/**
 * The context is passed to LocalDB and to each child repository; when it is null, connectivity
 * checks are skipped, so rows are written without offline flags and addClass keeps the caller's
 * id.
 */
class ClassRepositoryOffline(private val context: Context?): IClassRepository {
    /**
     * When the device is offline, the class gets a new random UUID and is flagged offline and
     * new_id; online, the id already on classInfo is stored. The callback receives the same
     * object, so callers see any generated id.
     */
    override fun addClass(classInfo: ClassInfo, schoolId: Int, callback : (ClassInfo) -> Unit) {
        val db = LocalDB(context).writableDatabase
        try {
            val values = ContentValues()
            if (context != null && context.isNotConnected()) {
                classInfo.id = UUID.randomUUID().toString()
                values.put("offline", true.toInt())
                values.put("new_id", true.toInt())
            }
            values.put("class_id", classInfo.id)
            values.put("school_id", schoolId)
            // The JSON is built after the id may have been replaced, so data_row and class_id
            // always hold the same id.
            values.put("data_row", Gson().toJson(classInfo))
            // When Sync sends a class added offline, the server's copy (same id) replaces the
            // flagged row.
            db.replace("classes", null, values)
            callback(classInfo)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Updates the stored class row, then copies the new name into the school's cached data lists
     * so later list reads show it. The callback fires only from getDataListsSet's callback. The
     * offline column becomes 1 when not connected and 0 when connected or when context is null.
     */
    override fun renameClass(classInfo: ClassInfo, schoolId: Int, callback : (ClassInfo) -> Unit) {
        val db = LocalDB(context).writableDatabase
        try{
            val values = ContentValues()
             values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
            values.put("data_row", Gson().toJson(classInfo))
            // A class from the server has no row yet, so its rename is added as one for Sync.
            if (db.update("classes",values, "class_id=?", arrayOf(classInfo.id)) == 0) {
                // class_id and school_id are needed only for the insert, because the update
                // matches on class_id and does not change those columns.
                values.put("class_id", classInfo.id)
                values.put("school_id", schoolId)
                db.insert("classes", null, values)
            }

            val schoolRepository = SchoolRepositoryOffline(context)
            schoolRepository.getDataLists(schoolId){ dataLists ->
                val classInf = dataLists?.classes?.find { c-> c.id == classInfo.id  }
                // If the class is not in the cached lists, the lists are still written back
                // unchanged.
                if(classInf != null){
                    classInf.name = classInfo.name
                }

                schoolRepository.getDataListsSet(dataLists, schoolId){
                    callback(classInfo)
                }
            }
        }catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Sets class_id on every stored learner whose id matches a passed learner, then saves the full
     * list, so unmatched learners are kept as they were. Passed learners that are not stored for
     * this school are ignored.
     */
    override fun moveClassLearners(schoolId: Int, classId: String, learners: List<Learner>, callback: () -> Unit) {
        try {
            val learnerRepository = LearnerRepositoryOffline(this.context)
            learnerRepository.findLearners(schoolId){ lr ->
                val data = lr.filter { l -> learners.any{ it.id == l.id }  }
                data.forEach {
                    it.class_id = classId
                }
                learnerRepository.findLearnersSet(lr, schoolId) {
                    callback()
                }
            }
        } catch (ex: Exception) {
            handleAPIError(ex)
        }
    }
    /**
     * Works like moveClassLearners, but sets age_group_id instead of class_id.
     */
    override fun moveAgeGroupLearners(schoolId: Int, AgeGroupId: Int, learners: List<Learner>, callback: () -> Unit) {
        try {
            val learnerRepository = LearnerRepositoryOffline(this.context)
            learnerRepository.findLearners(schoolId){ lr ->
                val data = lr.filter { l -> learners.any{ it.id == l.id }  }
                data.forEach {
                    it.age_group_id = AgeGroupId
                }
                learnerRepository.findLearnersSet(lr, schoolId) {
                    callback()
                }
            }
        } catch (ex: Exception) {
            handleAPIError(ex)
        }
    }
    /**
     * Sets is_graduated to 1 on each stored learner whose id matches a passed learner and saves
     * the list. Then, for each passed learner, it records a "Graduated" departure dated today
     * through markLearnerLeft. Duplicate ids in learners only set the same flag again.
     */
    override fun MarkLearnerAsGraduate(schoolId: Int, learners: List<Learner>,callback: () -> Unit) {
        try {
            val learnerRepository = LearnerRepositoryOffline(this.context)
            learnerRepository.findLearners(schoolId){ lr ->
                lr.forEach { record ->
                    val data = learners.filter { q -> q.id == record.id }
                    data.forEach {
                        record.is_graduated = true.toInt()
                    }
                }
                learnerRepository.findLearnersSet(lr, schoolId){
                    for (learner in learners){
                        // Each passed learner must have an id; a null id throws here. The
                        // callbacks of markLearnerLeft are left empty, so their results are not
                        // awaited.
                        learnerRepository.markLearnerLeft(schoolId,learner.id!!, "Graduated", Utils.today()) {

                        }
                    }
                }
                // This call is outside findLearnersSet's callback, so it is not tied to the save
                // or to the markLearnerLeft calls.
                callback()
            }
        } catch (ex: Exception) {
            handleAPIError(ex)
        }
    }
    /**
     * Promotes every learner in the class by one age group, using the school's age group list, and
     * saves the full learner list of the school.
     */
    override fun moveClass(schoolId: Int, classId: String, callback: () -> Unit) {
        try {
            val learnerRepository = LearnerRepositoryOffline(this.context)
            val schoolRepository = SchoolRepositoryOffline(this.context)
            schoolRepository.getDataLists(schoolId){ lists ->
                learnerRepository.findLearners(schoolId){ lr ->
                    lr.filter { it.class_id == classId }.forEach {

                        // This finds the learner's current age group; its maxAge chooses the next
                        // group below.
                        val ageg = lists?.ageGroups?.find { f -> f.id == it.age_group_id }

                        // The next age group starts at the current group's maximum age; without one the learner graduates
                        val promoteto =
                            lists?.ageGroups?.find { f ->f.minAge == ageg?.maxAge }
                        // Example: a learner in a group with ages 5 to 6 moves to the group whose
                        // minAge is 6. If no group starts at 6, the learner is marked graduated
                        // and keeps the old age_group_id.
                        if(promoteto != null) {
                            it.age_group_id = promoteto.id
                        }else{
                            it.is_graduated = true.toInt()
                        }



                    }

                    // The whole list is written back, including learners of other classes, who are
                    // left unchanged.
                    learnerRepository.findLearnersSet(lr,schoolId){
                        callback()
                    }
                }
            }
        } catch (ex: Exception) {
            handleAPIError(ex)
        }
    }

    /**
     * Both dates are converted with Utils.formatSysDate so they match the stored attendance_date
     * format. BETWEEN includes both ends, so passing the same day for from and to returns that
     * day's summaries. When no row matches, the callback receives an empty list.
     */
    override fun getClassAttendanceSummary(
        schoolId: Int,
        classId: String,
        fromDate: String,
        toDate: String,
        callback: (LearnerAttendanceSummaryList: List<LearnerAttendanceSummary>) -> Unit){
        val db = LocalDB(context).readableDatabase
        try{

            val data =db.rawQuery("SELECT * FROM learners_attendance_summary " +
                    "WHERE school_id=? and class_id=? and attendance_date BETWEEN ? and ?",arrayOf(schoolId.toString(), classId, Utils.formatSysDate(fromDate), Utils.formatSysDate(toDate)))
            val result = mutableListOf<LearnerAttendanceSummary>()
            // use closes the cursor even if parsing a row throws. Only data_row is read back; the
            // key columns serve the WHERE clause.
            data.use {
            if(data.moveToFirst()){
                do{
                    result.add(
                        Gson().fromJson(data.getString(data.getColumnIndex("data_row")),LearnerAttendanceSummary::class.java)
                    )
                }while (data.moveToNext())
            }
            }
            callback(result)
        }catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }

    }

    /**
     * Works like getClassAttendanceSummary, but reads the per-learner rows from
     * learners_attendance.
     */
    override fun getClassAttendance(
        schoolId: Int,
        classId: String,
        fromDate: String,
        toDate: String,
        callback: (LearnerAttendanceSummaryList: List<LearnerAttendance>) -> Unit){
        val db = LocalDB(context).readableDatabase
        try{

            val data =db.rawQuery("SELECT * FROM learners_attendance " +
                    "WHERE school_id=? and class_id=? and attendance_date BETWEEN ? and ?",arrayOf(schoolId.toString(), classId, Utils.formatSysDate(fromDate), Utils.formatSysDate(toDate)))
            val result = mutableListOf<LearnerAttendance>()
            data.use {
            if(data.moveToFirst()){
                do{
                    result.add(
                        Gson().fromJson(data.getString(data.getColumnIndex("data_row")),LearnerAttendance::class.java)
                    )
                }while (data.moveToNext())
            }
            }
            callback(result)
        }catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }

    }


    /**
     * Replaces one day's attendance for a class. One transaction deletes every row for the school,
     * class and date, then inserts one row per entry; if an insert throws, endTransaction without
     * setTransactionSuccessful rolls it all back. Afterwards a single summary row is written for
     * that day.
     */
    override fun recordClassAttendance(data: List<LearnerAttendance>,
                                       schoolId: Int,
                                       classId: String,
                                       attendanceDate: String,
                                       callback: () -> Unit){
        val db = LocalDB(this.context).writableDatabase
        try{
            db.beginTransaction()
            try {
                db.delete(
                    "learners_attendance",
                    "school_id=? and class_id=? and attendance_date=?",
                    arrayOf(schoolId.toString(), classId, Utils.formatSysDate(attendanceDate))
                )
                for (l in data) {
                    val values = ContentValues()
                    values.put("learner_id", l.learnerId)
                    values.put("school_id", schoolId)
                    // The date is stored in the same formatted shape that the delete and the range
                    // queries compare against.
                    values.put("attendance_date", Utils.formatSysDate(attendanceDate))
                    values.put("class_id", l.class_id)
                    // Each row is flagged offline when recorded without a connection, so it can be
                    // told apart from rows saved while connected.
                    values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
                    values.put("data_row", Gson().toJson(l))
                    db.insert("learners_attendance", null, values)
                }
                db.setTransactionSuccessful()
            }finally {
                db.endTransaction()
            }

            val summary = mutableListOf<LearnerAttendanceSummary>()
            // Example: recording 25 entries stores one summary for that date with 25 as its count.
            // Because the from and to dates passed next are both attendanceDate, only that day's
            // old summary is replaced.
            summary.add(LearnerAttendanceSummary(classId,Utils.formatSysDate(attendanceDate) , data.size))
            // The summary is written after endTransaction, so it is saved only once the attendance
            // rows have been committed or rolled back.
            getClassAttendanceSummarySet(summary,schoolId,classId,attendanceDate,attendanceDate){
                callback()
            }

        }catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * In one transaction, deletes the summaries for the school and class within the formatted date
     * range, then inserts the given list. Exceptions are not caught here; they reach the caller.
     * The database is closed by use after the callback runs.
     */
    internal fun getClassAttendanceSummarySet(data: List<LearnerAttendanceSummary>,
                                              schoolId: Int,
                                              classId: String,
                                              fromDate: String,
                                              toDate: String,
                                              callback: () -> Unit) {
        return LocalDB(context).writableDatabase.use {
            it.beginTransaction()
            try {
                it.delete(
                    "learners_attendance_summary",
                    "school_id=? and class_id=? and attendance_date BETWEEN ? and ?",
                    arrayOf(schoolId.toString(), classId, Utils.formatSysDate(fromDate), Utils.formatSysDate(toDate)))
                for (c in data) {
                    val values = ContentValues()
                        // day_of_attendance is stored as given, not passed through formatSysDate,
                        // so callers must supply it in the stored format, as recordClassAttendance
                        // does.
                        values.put("attendance_date", c.day_of_attendance)
                        values.put("school_id", schoolId)
                        values.put("class_id", c.class_id)
                        values.put("data_row", Gson().toJson(c))
                        it.insert("learners_attendance_summary", null, values)
                }
                it.setTransactionSuccessful()
            } finally {
                it.endTransaction()

            }
            callback()
        }
    }

    /**
     * Replaces the attendance rows in the range with the given list, in the same way as
     * getClassAttendanceSummarySet. Unlike recordClassAttendance, it writes no offline value.
     */
    internal fun getClassAttendanceSet(data: List<LearnerAttendance>,
                                       schoolId: Int,
                                       classId: String,
                                       fromDate: String,
                                       toDate: String,
                                       callback: () -> Unit) {
        return LocalDB(context).writableDatabase.use {
            it.beginTransaction()
            try {
                it.delete(
                    "learners_attendance",
                    "school_id=? and class_id=? and attendance_date BETWEEN ? and ?",
                    arrayOf(schoolId.toString(), classId, Utils.formatSysDate(fromDate), Utils.formatSysDate(toDate)))
                for (c in data) {
                    val values = ContentValues()
                    values.put("learner_id", c.learnerId)
                    values.put("school_id", schoolId)
                    values.put("attendance_date", c.day_of_attendance)
                    values.put("class_id", c.class_id)
                    values.put("data_row", Gson().toJson(c))
                    it.insert("learners_attendance", null, values)
                }
                it.setTransactionSuccessful()
            } finally {
                it.endTransaction()

            }
            callback()
        }
    }

    /**
     * Prints the exception, turns its message into a list of user-facing texts with
     * Utils.handleAPIError, and shows each as a long Toast on the UI thread. Context must be an
     * Activity; a null or non-Activity context makes the cast throw from within the caller's catch
     * block.
     */
    private fun handleAPIError(ex: Exception) {
        println(ex)
        val messages = Utils.handleAPIError(ex.message.toSafeString())
        (context as Activity).runOnUiThread {
            for (message in messages) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

}
