/*
 * Loads records stored on the device for offline use by school or franchisee id, and deletes class
 * rows created on the device. Each read runs a parameterized query filtered on offline=1, takes
 * the JSON held in each row's data_row column and turns it into a model object with Gson.
 * Single-record lookups keep only the first match, while list lookups return every match. Any
 * exception is caught and shown to the user as toasts through handleAPIError, and the method then
 * returns whatever it had collected, so callers get an empty list or null rather than an
 * exception.
 */
package za.org.zalvatro.data.repositories.OfflineRepository

import android.app.Activity
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.widget.Toast

import com.google.gson.Gson

import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.Franchisee
import za.org.zalvatro.data.models.Inventory
import za.org.zalvatro.data.models.RegistrationChecklist
import za.org.zalvatro.data.models.School
import za.org.zalvatro.data.models.SchoolCalendar
import za.org.zalvatro.data.sqlite.LocalDB

/**
 * Read access to records kept on the device for offline use, and the drop of a class row once
 * Sync has sent it. Each method opens its own database and closes it before returning, so no
 * connection outlives a call.
 */
class SchoolData(private val context: Context?) {
    /**
     * Returns the first offline school row for the id, or null when none matches or the read fails
     * before a row is parsed.
     */
    fun getSchool(schoolId: Int): School? {
        val db: SQLiteDatabase = LocalDB(context).readableDatabase
        val records: MutableList<School> = ArrayList()
        try {
            // The id is bound through the ? placeholder as a string rather than spliced into the
            // SQL text.
            val selectQuery = "SELECT * FROM schools WHERE school_id=? and offline=1"
            val cursor = db.rawQuery(selectQuery, arrayOf(schoolId.toString()))

            // use closes the cursor whether the loop ends normally or throws, before the finally
            // block closes the database.
            cursor.use {
            if (cursor.moveToFirst()) {
                do {
                    // data_row holds the whole record as JSON, so the model's fields come from
                    // Gson's mapping of that text, not from the table's other columns.
                    val dataRow = cursor.getString(cursor.getColumnIndex("data_row"))
                    val data = Gson().fromJson(dataRow, School::class.java)
                    records.add(data)
                } while (cursor.moveToNext())
            }
            }
        }catch (ex: Exception) {
            // Rows parsed before the failure stay in records: if the third row's JSON is
            // malformed, the first two are still used.
            handleAPIError(ex)
        }
        finally {
            db.close()
        }

        // No ORDER BY is given, so when several rows match, which one comes first is up to SQLite;
        // with zero rows this is null.
        return records.firstOrNull()
    }

    fun getFranchisee(franchiseeId: Int): Franchisee? {
        val db: SQLiteDatabase = LocalDB(context).readableDatabase
        val records: MutableList<Franchisee> = ArrayList()
        try {
            val selectQuery = "SELECT * FROM franchisees WHERE franchisee_id=? and offline=1"
            val cursor = db.rawQuery(selectQuery, arrayOf(franchiseeId.toString()))

            cursor.use {
            if (cursor.moveToFirst()) {
                do {
                    val dataRow = cursor.getString(cursor.getColumnIndex("data_row"))
                    val data = Gson().fromJson(dataRow, Franchisee::class.java)
                    records.add(data)
                } while (cursor.moveToNext())
            }
            }
        }catch (ex: Exception) {
            handleAPIError(ex)
        }
        finally {
            db.close()
        }

        return records.firstOrNull()
    }

    /**
     * new_id=1 picks the classes created on this device, the same rows deleteNewClass later drops;
     * an empty list means none are pending or the read failed.
     */
    fun getNewClasses(schoolId: Int): List<ClassInfo> {
        val db: SQLiteDatabase = LocalDB(context).readableDatabase
        val records: MutableList<ClassInfo> = ArrayList()
        try {
            val selectQuery = "SELECT * FROM classes WHERE school_id=? and offline=1 and new_id=1"
            val cursor = db.rawQuery(selectQuery, arrayOf(schoolId.toString()))

            cursor.use {
            if (cursor.moveToFirst()) {
                do {
                    val dataRow = cursor.getString(cursor.getColumnIndex("data_row"))
                    val data = Gson().fromJson(dataRow, ClassInfo::class.java)
                    records.add(data)
                } while (cursor.moveToNext())
            }
            }
        }catch (ex: Exception) {
            handleAPIError(ex)
        }
        finally {
            db.close()
        }

        return records
    }

    /**
     * Once Sync has sent a class added offline, drops the row made on this device. A row that the
     * server's copy replaced (same id) is no longer new_id=1 and stays.
     */
    fun deleteNewClass(classId: String) {
        val db: SQLiteDatabase = LocalDB(context).writableDatabase
        try {
            // The count of deleted rows is ignored, so an id with no new_id=1 row is a silent
            // no-op.
            db.delete("classes", "class_id=? and new_id=1", arrayOf(classId))
        }catch (ex: Exception) {
            handleAPIError(ex)
        }
        finally {
            db.close()
        }
    }

    /**
     * new_id=0 picks offline class rows not created on this device, the counterpart of
     * getNewClasses; together the two cover every offline class row whose new_id is 0 or 1.
     */
    fun getEditedClasses(schoolId: Int): List<ClassInfo> {
        val db: SQLiteDatabase = LocalDB(context).readableDatabase
        val records: MutableList<ClassInfo> = ArrayList()
        try {
            val selectQuery = "SELECT * FROM classes WHERE school_id=? and offline=1 and new_id=0"
            val cursor = db.rawQuery(selectQuery, arrayOf(schoolId.toString()))

            cursor.use {
            if (cursor.moveToFirst()) {
                do {
                    val dataRow = cursor.getString(cursor.getColumnIndex("data_row"))
                    val data = Gson().fromJson(dataRow, ClassInfo::class.java)
                    records.add(data)
                } while (cursor.moveToNext())
            }
            }
        }catch (ex: Exception) {
            handleAPIError(ex)
        }
        finally {
            db.close()
        }

        return records
    }

    fun getInventories(schoolId: Int): List<Inventory> {
        val db: SQLiteDatabase = LocalDB(context).readableDatabase
        val records: MutableList<Inventory> = ArrayList()
        try {
            val selectQuery = "SELECT * FROM inventories WHERE school_id=? and offline=1"
            val cursor = db.rawQuery(selectQuery, arrayOf(schoolId.toString()))

            cursor.use {
            if (cursor.moveToFirst()) {
                do {
                    val dataRow = cursor.getString(cursor.getColumnIndex("data_row"))
                    val data = Gson().fromJson(dataRow, Inventory::class.java)
                    records.add(data)
                } while (cursor.moveToNext())
            }
            }
        }catch (ex: Exception) {
            handleAPIError(ex)
        }
        finally {
            db.close()
        }

        return records
    }

    /**
     * Keeps one calendar per school: extra matching rows are still read and parsed but dropped by
     * firstOrNull.
     */
    fun getCalendar(schoolId: Int): SchoolCalendar? {
        val db: SQLiteDatabase = LocalDB(context).readableDatabase
        val records: MutableList<SchoolCalendar> = ArrayList()
        try {
            val selectQuery = "SELECT * FROM calendar WHERE school_id=? and offline=1"
            val cursor = db.rawQuery(selectQuery, arrayOf(schoolId.toString()))

            cursor.use {
            if (cursor.moveToFirst()) {
                do {
                    val dataRow = cursor.getString(cursor.getColumnIndex("data_row"))
                    val data = Gson().fromJson(dataRow, SchoolCalendar::class.java)
                    records.add(data)
                } while (cursor.moveToNext())
            }
            }
        }catch (ex: Exception) {
            handleAPIError(ex)
        }
        finally {
            db.close()
        }

        return records.firstOrNull()
    }

    /**
     * Returns every checklist row for the school, in SQLite's unspecified order.
     */
    fun getRegistrationChecklist(schoolId: Int): List<RegistrationChecklist> {
        val db: SQLiteDatabase = LocalDB(context).readableDatabase
        val records: MutableList<RegistrationChecklist> = ArrayList()
        try {
            val selectQuery = "SELECT * FROM registration_checklist WHERE school_id=? and offline=1"
            val cursor = db.rawQuery(selectQuery, arrayOf(schoolId.toString()))

            cursor.use {
            if (cursor.moveToFirst()) {
                do {
                    val dataRow = cursor.getString(cursor.getColumnIndex("data_row"))
                    val data = Gson().fromJson(dataRow, RegistrationChecklist::class.java)
                    records.add(data)
                } while (cursor.moveToNext())
            }
            }
        }catch (ex: Exception) {
            handleAPIError(ex)
        }
        finally {
            db.close()
        }

        return records
    }

    /**
     * Logs the exception, lets Utils.handleAPIError turn its message into a list of user-facing
     * strings, and shows each as a long toast.
     */
    private fun handleAPIError(ex: Exception){
        println(ex)
        val errorMessage = ex.message.toSafeString()
        val errors = Utils.handleAPIError(errorMessage)
        // The cast needs the constructor's context to be an Activity, since runOnUiThread is an
        // Activity method.
        val currentActivity = context as Activity
        // Toasts are posted to the main thread so these methods can be called from a background
        // thread; on the main thread runOnUiThread runs the block at once.
        currentActivity.runOnUiThread {
            for(error in errors) {
                Toast.makeText(currentActivity, error, Toast.LENGTH_LONG).show()
            }
        }
    }
}
