/*
 * Keeps a local SQLite copy of school data and answers the ISchoolRepository calls from it. Each
 * model is stored as Gson JSON text in a data_row column, beside key columns such as school_id,
 * year and month that are used only to find rows. Reads select by those keys, decode every
 * matching row and hand the callback either the list or its first item. The internal methods
 * ending in Set replace a school's cached rows with data passed in, while the save and record
 * methods write the user's own changes together with an offline flag. The database methods each
 * open and close their own LocalDB handle, call back before they return, and on failure show a
 * toast through handleAPIError instead of calling back; the methods that chain one call into
 * another rely on this.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.widget.Toast

import com.google.gson.Gson

import java.util.Calendar

import kotlin.io.use

import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.isConnected
import za.org.zalvatro.common.android.isNotConnected
import za.org.zalvatro.common.android.showOnlineOnlyConfirmation
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toInt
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
import za.org.zalvatro.data.models.TargetExpense
import za.org.zalvatro.data.models.TargetIncome
import za.org.zalvatro.data.models.Targets
import za.org.zalvatro.data.models.YTDIncome
import za.org.zalvatro.data.repositories.LearnerRepository.LearnerRepositoryOffline
import za.org.zalvatro.data.sqlite.LocalDB

/**
 * Holds only the context given at construction. Every call builds a LocalDB from it, and the
 * dialog and error paths cast it to Activity, so those paths need an Activity. When context is
 * null, the ?: 0 defaults store 0 as the offline value.
 */
class SchoolRepositoryOffline(private val context: Context?) : ISchoolRepository {
    /**
     * Calls back with the decoded franchisee, or with null when no row matches. A failure is shown
     * through handleAPIError and the callback is not called.
     */
    override fun getFranchiseeById(
        franchiseeId: Int,
        callback: ((Franchisee?) -> Unit)
    ) {
        // Each call makes a new helper and handle, and the finally block closes the handle whether
        // the query worked or threw.
        val db = LocalDB(context).readableDatabase

        try {
            // The id is matched against the table's key, franchisee_id.
            val cursor = db.rawQuery("SELECT * FROM franchisees WHERE franchisee_id=?", arrayOf(franchiseeId.toString()))

            val result = mutableListOf<Franchisee>()

            // cursor.use closes the cursor after the loop, even when decoding throws. moveToFirst
            // returns false on an empty result, so the do-while body runs only when there is at
            // least one row.
            cursor.use {
                if (cursor.moveToFirst()) {
                    do {
                        // Columns are looked up by name. Every read in this class takes the model
                        // from the JSON text in data_row and ignores the other columns.
                        val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))
                        val finalData = Gson().fromJson(jsonData, Franchisee::class.java)

                        result.add(finalData)
                    } while (cursor.moveToNext())
                }
            }

            // firstOrNull takes the first row and ignores any further matches. It gives null when
            // nothing is cached for this id.
            callback(result.firstOrNull())
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Writes the franchisee as JSON under franchiseeId and calls back with the same object it was
     * given, without reading it back.
     */
    override fun saveFranchisee(
        franchiseeId: Int,
        franchisee: Franchisee,
        callback: ((Franchisee?) -> Unit)
    ) {
        val db = LocalDB(context).writableDatabase

        try {
            val values = ContentValues()
            // offline gets the Int form of isNotConnected(), or 0 when context is null, so the
            // flag records whether the write happened while disconnected.
            values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
            values.put("franchisee_id", franchiseeId)
            values.put("data_row", Gson().toJson(franchisee))
            // Stores the row, or replaces the one already kept for this franchisee.
            db.replace("franchisees", null, values)

            callback(franchisee)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Returns every cached school in cursor order. An empty table gives an empty list rather than
     * null.
     */
    override fun getSchools(callback: ((List<School>?) -> Unit)) {
        val db = LocalDB(context).readableDatabase

        try {
            val cursor = db.rawQuery("SELECT * FROM schools", null)

            val result = mutableListOf<School>()

            cursor.use {
                if (cursor.moveToFirst()) {
                    do {
                        val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))
                        val finalData = Gson().fromJson<School>(jsonData, School::class.java)

                        result.add(finalData)
                    } while (cursor.moveToNext())
                }
            }

            callback(result)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * context must be an Activity here. The cast throws otherwise, and that happens before
     * callback is reached.
     */
    override fun curriculumUpdate(
        curriculumId: String,
        schoolId: Int,
        callback: ((CurriculumUpdateResponse?) -> Unit)
    ) {
        // The four curriculum calls are online only: each says so and calls back with nothing.
        (context as Activity).runOnUiThread { showOnlineOnlyConfirmation(context) }
        // runOnUiThread runs the dialog at once when the caller is already on the UI thread and
        // otherwise posts it. From a background thread, this callback may therefore fire before
        // the dialog appears.
        callback(null)
    }

    /**
     * Takes the same online-only path as curriculumUpdate. schoolId and ageGroupId are not used.
     */
    override fun getCurriculum(
        schoolId: Int,
        ageGroupId: Int,
        callback: ((List<CurriculumInfo>?) -> Unit)
    ) {
        (context as Activity).runOnUiThread { showOnlineOnlyConfirmation(context) }
        callback(null)
    }

    /**
     * docNumber is not used, and the callback always receives null.
     */
    override fun getCurriculumPdf(
        docNumber: String,
        callback: ((CurriculumPdfResponse?) -> Unit)
    ) {
        (context as Activity).runOnUiThread { showOnlineOnlyConfirmation(context) }
        callback(null)
    }

    /**
     * curriculumId is not used, and the callback always receives null.
     */
    override fun getCurriculumPrepDetails(
        curriculumId: String,
        callback: ((List<PrepDetails>?) -> Unit)
    ) {
        (context as Activity).runOnUiThread { showOnlineOnlyConfirmation(context) }
        callback(null)
    }

    /**
     * Calls back with the school's cached DataLists, or null when none is stored.
     * getLearnerCountBreakup relies on this calling back before it returns.
     */
    override fun getDataLists(schoolId: Int, callback: ((DataLists?) -> Unit)) {
        val db = LocalDB(context).readableDatabase

        try {
            val cursor = db.rawQuery("SELECT * FROM datalists WHERE school_id=?", arrayOf(schoolId.toString()))

            val result = mutableListOf<DataLists>()

            cursor.use {
                if (cursor.moveToFirst()) {
                    do {
                        val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))
                        val finalData = Gson().fromJson<DataLists>(jsonData, DataLists::class.java)

                        result.add(finalData)
                    } while (cursor.moveToNext())
                }
            }

            // getDataListsSet deletes before it inserts, so one row per school is expected.
            // firstOrNull takes that row.
            callback(result.firstOrNull())
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Reads the same table as getSchools, narrowed to one school_id. The result is null when that
     * school is not cached.
     */
    override fun getSchoolById(schoolId: Int, callback: ((School?) -> Unit)) {
        val db = LocalDB(context).readableDatabase

        try {
            val cursor = db.rawQuery("SELECT * FROM schools WHERE school_id=?", arrayOf(schoolId.toString()))

            val result = mutableListOf<School>()

            cursor.use {
                if (cursor.moveToFirst()) {
                    do {
                        val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))
                        val finalData = Gson().fromJson<School>(jsonData, School::class.java)

                        result.add(finalData)
                    } while (cursor.moveToNext())
                }
            }

            callback(result.firstOrNull())
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Changes the JSON of an existing row only. When no row has this school id nothing is stored,
     * yet the callback still receives school.
     */
    override fun saveSchool(schoolId: Int, school: School, callback: ((School?) -> Unit)) {
        val db = LocalDB(context).writableDatabase

        try {
            val values = ContentValues()
            values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
            values.put("data_row", Gson().toJson(school))
            // Only offline and data_row are set, and school_id itself is not written. SQLite
            // matches column names without regard to case, so school_Id refers to the school_id
            // column.
            db.update("schools", values, "school_Id=?", arrayOf(schoolId.toString()))

            callback(school)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Only rows whose offline column is 0 are returned. Rows stored with any other offline value
     * are left out until a later write replaces them.
     */
    override fun getInventories(schoolId: Int, callback: ((List<Inventory>?) -> Unit)) {
        val db = LocalDB(context).readableDatabase

        try {
            val cursor = db.rawQuery("SELECT * FROM inventories WHERE school_id=? and offline=0", arrayOf(schoolId.toString()))

            val result = mutableListOf<Inventory>()

            cursor.use {
                if (cursor.moveToFirst()) {
                    do {
                        val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))
                        val finalData = Gson().fromJson<Inventory>(jsonData, Inventory::class.java)

                        result.add(finalData)
                    } while (cursor.moveToNext())
                }
            }

            callback(result)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Writes one inventories row per item, keyed by item_code and school, then calls back with no
     * value.
     */
    override fun saveInventories(
        schoolId: Int,
        inventories: List<Inventory>,
        callback: (() -> Unit)
    ) {
        val db = LocalDB(context).writableDatabase

        try {
            // The delete and the inserts share one transaction. Without setTransactionSuccessful,
            // endTransaction rolls all of them back, so a failure leaves the previous rows in
            // place.
            db.beginTransaction()

            try {
                // Existing rows are cleared only when connected. Offline, the list is added beside
                // what is already stored, so one item_code can then appear in several rows.
                if (context?.isConnected() == true) {
                    db.delete("inventories", "school_id=?", arrayOf(schoolId.toString()))
                }

                inventories.forEach {
                    val values = ContentValues()
                    values.put("item_code", it.code)
                    values.put("school_id", schoolId)
                    values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
                    values.put("data_row", Gson().toJson(it))
                    db.insert("inventories", null, values)
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            // Reached only after the transaction has committed. On an exception, handleAPIError
            // runs instead and this callback does not fire.
            callback()
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Calls back with the cached calendar or null. saveCalendar and deleteCalendar call this and
     * rely on it calling back before it returns.
     */
    override fun getCalendar(schoolId: Int, callback: ((SchoolCalendar?) -> Unit)) {
        val db = LocalDB(context).readableDatabase

        try {
            val cursor = db.rawQuery("SELECT * FROM calendar WHERE school_id=?", arrayOf(schoolId.toString()))

            val result = mutableListOf<SchoolCalendar>()

            cursor.use {
                if (cursor.moveToFirst()) {
                    do {
                        val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))
                        val finalData = Gson().fromJson<SchoolCalendar>(jsonData, SchoolCalendar::class.java)

                        result.add(finalData)
                    } while (cursor.moveToNext())
                }
            }

            callback(result.firstOrNull())
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Changes the given calendar in place: dates are rewritten, entries are joined with the stored
     * calendar and new ids are assigned. It is then stored as the school's single calendar row,
     * and the callback gets that same object.
     */
    override fun saveCalendar(
        schoolId: Int,
        calendar: SchoolCalendar,
        callback: ((SchoolCalendar?) -> Unit)
    ) {
        val db = LocalDB(context).writableDatabase

        try {
            calendar.events.forEach {
                // Both dates of each given event and holiday go through Utils.formatDate with the
                // patterns dd-MMM-yyyy HH:mm and yyyy-MM-dd HH:mm:ss. This runs before the merge,
                // so entries taken from the stored calendar keep their stored text.
                it.fromDate = Utils.formatDate(it.fromDate, "dd-MMM-yyyy HH:mm", "yyyy-MM-dd HH:mm:ss")
                it.toDate = Utils.formatDate(it.toDate, "dd-MMM-yyyy HH:mm", "yyyy-MM-dd HH:mm:ss")
            }

            calendar.holidays.forEach {
                it.fromDate = Utils.formatDate(it.fromDate, "dd-MMM-yyyy HH:mm", "yyyy-MM-dd HH:mm:ss")
                it.toDate = Utils.formatDate(it.toDate, "dd-MMM-yyyy HH:mm", "yyyy-MM-dd HH:mm:ss")
            }

            // The given entries join the stored calendar, as the server keeps them: one with a
            // stored id replaces that entry, and a new one gets an id below every other, by which
            // the offline delete finds it.
            this.getCalendar(schoolId) { stored ->
                if (stored != null) {
                    // Stored terms are used only when the given calendar has none. Otherwise the
                    // given terms replace them whole.
                    if (calendar.terms.isEmpty()) calendar.terms = stored.terms
                    // Stored events whose id is not among the given ones come first, then all
                    // given events in their order. Example: stored ids 1, 2 and -1 with given ids
                    // 2 and null give 1, -1, 2, null, with the given 2 replacing the stored one.
                    calendar.events = (stored.events.filter { e -> calendar.events.none { it.id == e.id } } + calendar.events).toMutableList()
                    // Holidays are joined the same way but on their own, so an event and a holiday
                    // can share an id without replacing each other. After the join, each entry
                    // still without an id gets the lowest id among all events and holidays minus
                    // 1, with null counted as 0 and the minimum recomputed for each entry.
                    // Example: ids 1, -1 and 2 with two new entries give them -2 and then -3; with
                    // only positive ids, the first new entry gets -1.
                    calendar.holidays = (stored.holidays.filter { h -> calendar.holidays.none { it.id == h.id } } + calendar.holidays).toMutableList()
                }
            }
            (calendar.events + calendar.holidays).filter { it.id == null }.forEach { it.id = (calendar.events + calendar.holidays).minOf { e -> e.id ?: 0 } - 1 }

            db.beginTransaction()

            try {
                // The school's calendar row is replaced, not added to. If the getCalendar read
                // above failed, it has already shown its error, and the given calendar is stored
                // without the merge.
                db.delete("calendar", "school_id=?", arrayOf(schoolId.toString()))

                val values = ContentValues()
                values.put("school_id", schoolId)
                // Unlike getCalendarSet, this always stores true.toInt() as the offline value,
                // whatever the connectivity.
                values.put("offline", true.toInt())
                values.put("data_row", Gson().toJson(calendar))
                db.insert("calendar", null, values)

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            // The caller gets the merged object, so it sees the kept stored entries and the ids
            // just assigned.
            callback(calendar)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    override fun deleteCalendar(
        schoolId: Int,
        eventId: Int,
        callback: ((SchoolCalendar?) -> Unit)
    ) {
        val db = LocalDB(context).writableDatabase

        try {
            // The cached calendar is read, the matching events are dropped, and the whole calendar
            // is written back as it is (saveCalendar would join it with the stored one). Holidays
            // are untouched. Both calls open their own handles. If either call fails, it reports
            // the error itself and this callback never fires.
            this.getCalendar(schoolId) { currentCalendar ->
                if (currentCalendar != null) {
                    // removeIf drops every event with this id. When none matches, the calendar is
                    // written back unchanged.
                    currentCalendar.events.removeIf { it.id == eventId }

                    // getCalendarSet stores the list as it is, with no merge and no date
                    // conversion, and takes the offline value from connectivity.
                    this.getCalendarSet(currentCalendar, schoolId) {
                        callback(currentCalendar)
                    }
                } else {
                    // With no cached calendar, nothing is written and the caller gets null.
                    callback(null)
                }
            }
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Builds one Targets from two tables, each filtered by school and year, and also by month when
     * month is not null.
     */
    override fun getTargets(
        schoolId: Int,
        year: Int,
        month: Int?,
        callback: ((Targets?) -> Unit)
    ) {
        val db = LocalDB(context).readableDatabase

        try {
            // result starts as a new Targets(), and rows are added to its expenses and incomes
            // lists. With month null, every month of the year is read. The month number is written
            // into the SQL text, while school and year are bound as arguments.
            val result = Targets()

            // Get Target Expenses
            val cursorIncome = db.rawQuery(
                "SELECT * FROM target_expenses" +
                        " WHERE school_id=? and year=? " +
                        (if (month != null) " and month=$month" else ""),
                arrayOf(
                    schoolId.toString(),
                    year.toString()
                )
            )

            // Despite its name, cursorIncome holds the target_expenses rows and fills
            // result.expenses. cursorExpense below holds the target_income rows.
            cursorIncome.use {
                if (cursorIncome.moveToFirst()) {
                    do {
                        val jsonData = cursorIncome.getString(cursorIncome.getColumnIndex("data_row"))
                        val finalData = Gson().fromJson<TargetExpense>(jsonData, TargetExpense::class.java)

                        result.expenses.add(finalData)
                    } while (cursorIncome.moveToNext())
                }
            }

            // Get Target Income
            val cursorExpense = db.rawQuery(
                "SELECT * FROM target_income" +
                        " WHERE school_id=? and year=? " +
                        (if (month != null) " and month=$month" else ""),
                arrayOf(
                    schoolId.toString(),
                    year.toString()
                )
            )

            cursorExpense.use {
                if (cursorExpense.moveToFirst()) {
                    do {
                        val jsonData = cursorExpense.getString(cursorExpense.getColumnIndex("data_row"))
                        val finalData = Gson().fromJson<TargetIncome>(jsonData, TargetIncome::class.java)

                        result.incomes.add(finalData)
                    } while (cursorExpense.moveToNext())
                }
            }

            // With no rows, both lists stay as the new Targets() has them, and the callback still
            // fires.
            callback(result)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Replaces targets in the same scope that getTargets reads, expenses first and then incomes.
     * Both run in one transaction, so the two tables change together or not at all.
     */
    override fun saveTargets(
        schoolId: Int,
        year: Int,
        month: Int?,
        targets: Targets,
        callback: (() -> Unit)
    ) {
        val db = LocalDB(context).writableDatabase

        try {
            db.beginTransaction()

            try {
                db.delete("target_expenses", "school_id=? and year=? " +
                        (if (month != null) " and month=$month" else ""), arrayOf(schoolId.toString(), year.toString()))

                targets.expenses.forEach {
                    val values = ContentValues()
                    values.put("year", year)
                    // The month column comes from each item, not from the month argument. With
                    // month given, only that month's rows are cleared, and items for other months
                    // are inserted beside the rows already there.
                    values.put("month", it.month)
                    values.put("school_id", schoolId)
                    values.put("expense_type", it.expenseType)
                    // The offline flag follows connectivity at the moment of saving, and every row
                    // in this call gets the same value.
                    values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
                    values.put("data_row", Gson().toJson(it))
                    db.insert("target_expenses", null, values)
                }

                db.delete("target_income", "school_id=? and year=? " +
                        (if (month != null) " and month=$month" else ""), arrayOf(schoolId.toString(), year.toString()))

                targets.incomes.forEach {
                    val values = ContentValues()
                    values.put("year", year)
                    values.put("month", it.month)
                    values.put("school_id", schoolId)
                    // income_type joins incomeType with the toSafeString() of ageGroupId, so this
                    // column carries the age group next to the type.
                    values.put("income_type", it.incomeType.plus(it.ageGroupId.toSafeString()))
                    values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
                    values.put("data_row", Gson().toJson(it))
                    db.insert("target_income", null, values)
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            callback()
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Holds one summary per school and year and gives null when none is cached. recordExpensePlus
     * reads it for the current year.
     */
    override fun getExpenseSummary(
        schoolId: Int,
        year: Int,
        callback: ((SchoolExpenseSummary?) -> Unit)
    ) {
        val db = LocalDB(context).readableDatabase

        try {
            val cursor = db.rawQuery("SELECT * FROM expense_summary WHERE school_id=? and year=?", arrayOf(schoolId.toString(), year.toString()))

            val result = mutableListOf<SchoolExpenseSummary>()

            cursor.use {
                if (cursor.moveToFirst()) {
                    do {
                        val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))
                        val finalData = Gson().fromJson<SchoolExpenseSummary>(jsonData, SchoolExpenseSummary::class.java)

                        result.add(finalData)
                    } while (cursor.moveToNext())
                }
            }

            callback(result.firstOrNull())
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Like getInventories, this returns only rows with offline=0. recordExpenseSalary reads it
     * right after its own inserts.
     */
    override fun getExpenseByStaff(schoolId: Int, callback: ((List<SchoolExpense>?) -> Unit)) {
        val db = LocalDB(context).readableDatabase

        try {
            val cursor = db.rawQuery("SELECT * FROM expense_on_staff WHERE school_id=? and offline=0", arrayOf(schoolId.toString()))

            val result = mutableListOf<SchoolExpense>()

            cursor.use {
                if (cursor.moveToFirst()) {
                    do {
                        val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))
                        val finalData = Gson().fromJson<SchoolExpense>(jsonData, SchoolExpense::class.java)

                        result.add(finalData)
                    } while (cursor.moveToNext())
                }
            }

            callback(result)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Adds the given salary payments to expense_on_staff, then reads the staff expenses back. They
     * go to RecordExpenseSalaryStaffCallback together with this repository, the payments, the open
     * db handle, schoolId and callback, and what reaches callback is decided there.
     */
    override fun recordExpenseSalary(
        schoolId: Int,
        expenses: List<SchoolExpense>,
        callback: ((SchoolExpenseSummary?) -> Unit)
    ) {
        val db = LocalDB(context).writableDatabase

        try {
            db.beginTransaction()

            try {
                // Fix date format
                expenses.forEach {
                    // Each salary_paid_on is rewritten in place through Utils.formatSysDate, so
                    // the caller's objects change as well as the stored JSON.
                    it.salary_paid_on = Utils.formatSysDate(it.salary_paid_on)
                }

                // Rows are only added, never replaced, so recording the same payment twice stores
                // two rows.
                expenses.forEach {
                    val values = ContentValues()
                    values.put("staff_id", it.staff_id)
                    values.put("school_id", schoolId)
                    // These rows always get true.toInt() as their offline value, whatever the
                    // connectivity. The read below keeps only rows whose offline value is 0.
                    values.put("offline", true.toInt())
                    values.put("data_row", Gson().toJson(it))
                    db.insert("expense_on_staff", null, values)
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            // getExpenseByStaff calls back before it returns, so the handler runs while db is
            // still open, and the finally close comes after it. A null list arrives as an empty
            // one through orEmpty(). If the read fails, it shows its own error and callback is
            // never called.
            this.getExpenseByStaff(schoolId) {
                RecordExpenseSalaryStaffCallback(this, expenses, db, schoolId, callback)(it.orEmpty())
            }
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Adds the other expenses to expense_on_other, then passes the cached expense summary to
     * RecordExpensePlusSummaryCallback with this repository, the expenses, schoolId, the year and
     * callback.
     */
    override fun recordExpensePlus(
        schoolId: Int,
        expenses: List<OtherExpense>,
        callback: ((SchoolExpenseSummary?) -> Unit)
    ) {
        val db = LocalDB(context).writableDatabase

        try {
            db.beginTransaction()

            try {
                // Fix date format
                expenses.forEach {
                    it.expense_paid_on = Utils.formatSysDate(it.expense_paid_on)
                }

                expenses.forEach {
                    val values = ContentValues()
                    // expense_type holds expense_name. Rows are appended, so nothing already
                    // stored is replaced.
                    values.put("expense_type", it.expense_name)
                    values.put("school_id", schoolId)
                    values.put("offline", true.toInt())
                    values.put("data_row", Gson().toJson(it))
                    db.insert("expense_on_other", null, values)
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            // Get the total summary
            val year = Utils.today().toDate().get(Calendar.YEAR)

            // The summary read is always for the year of Utils.today(), whatever year
            // expense_paid_on holds.
            this.getExpenseSummary(schoolId, year) {
                // A missing summary becomes a new SchoolExpenseSummary(), so the handler never
                // gets null. If the read fails, it shows its error and the handler does not run.
                RecordExpensePlusSummaryCallback(this, expenses, schoolId, year, callback)(it ?: SchoolExpenseSummary())
            }
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Holds one summary per school and year and gives null when none is cached. recordIncomePlus
     * reads it for the current year.
     */
    override fun getIncomeSummary(
        schoolId: Int,
        year: Int,
        callback: ((SchoolIncomeSummary?) -> Unit)
    ) {
        val db = LocalDB(context).readableDatabase

        try {
            val cursor = db.rawQuery("SELECT * FROM income_summary WHERE school_id=? and year=?", arrayOf(schoolId.toString(), year.toString()))

            val result = mutableListOf<SchoolIncomeSummary>()

            cursor.use {
                if (cursor.moveToFirst()) {
                    do {
                        val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))
                        val finalData = Gson().fromJson<SchoolIncomeSummary>(jsonData, SchoolIncomeSummary::class.java)

                        result.add(finalData)
                    } while (cursor.moveToNext())
                }
            }

            callback(result.firstOrNull())
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Returns only rows with offline=0. recordIncomeFees reads it right after its own inserts.
     */
    override fun getIncomeByLearner(schoolId: Int, callback: ((List<SchoolIncome>?) -> Unit)) {
        val db = LocalDB(context).readableDatabase

        try {
            val cursor = db.rawQuery("SELECT * FROM income_from_learner WHERE school_id=? and offline=0", arrayOf(schoolId.toString()))

            val result = mutableListOf<SchoolIncome>()

            cursor.use {
                if (cursor.moveToFirst()) {
                    do {
                        val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))
                        val finalData = Gson().fromJson<SchoolIncome>(jsonData, SchoolIncome::class.java)

                        result.add(finalData)
                    } while (cursor.moveToNext())
                }
            }

            callback(result)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Adds learner fee payments to income_from_learner, then hands the re-read learner incomes to
     * RecordIncomeFeesCallback with this repository, the payments, the open db, schoolId and
     * callback.
     */
    override fun recordIncomeFees(
        schoolId: Int,
        incomes: List<SchoolIncome>,
        callback: ((SchoolIncomeSummary?) -> Unit)
    ) {
        val db = LocalDB(context).writableDatabase

        try {
            db.beginTransaction()

            try {
                // Default the discount and fix date format
                incomes.forEach {
                    // A null fee_discount becomes 0 before storing, so both the JSON and the
                    // caller's object carry 0. fee_received_on is rewritten in place like the
                    // other payment dates.
                    it.fee_discount = it.fee_discount ?: 0
                    it.fee_received_on = Utils.formatSysDate(it.fee_received_on)
                }

                // One row per payment, keyed by learner_id and school. Nothing is replaced, so
                // several payments by one learner stay as separate rows.
                incomes.forEach {
                    val values = ContentValues()
                    values.put("learner_id", it.learner_id)
                    values.put("school_id", schoolId)
                    values.put("offline", true.toInt())
                    values.put("data_row", Gson().toJson(it))
                    db.insert("income_from_learner", null, values)
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            // As in recordExpenseSalary, the handler runs before the finally closes db. A null
            // list arrives as empty, and a failed read leaves callback uncalled.
            this.getIncomeByLearner(schoolId) {
                RecordIncomeFeesCallback(this, incomes, db, schoolId, callback)(it.orEmpty())
            }
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Adds other incomes to income_from_other, then hands the current year's income summary to
     * RecordIncomePlusCallback with this repository, the incomes, schoolId, the year and callback.
     */
    override fun recordIncomePlus(
        schoolId: Int,
        incomes: List<OtherIncome>,
        callback: ((SchoolIncomeSummary?) -> Unit)
    ) {
        val db = LocalDB(context).writableDatabase

        try {
            db.beginTransaction()

            try {
                // Fix date format
                incomes.forEach {
                    it.income_received_on = Utils.formatSysDate(it.income_received_on)
                }

                incomes.forEach {
                    val values = ContentValues()
                    // income_type holds income_name. Rows are appended and never replaced.
                    values.put("income_type", it.income_name)
                    values.put("school_id", schoolId)
                    values.put("offline", true.toInt())
                    values.put("data_row", Gson().toJson(it))
                    db.insert("income_from_other", null, values)
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            // Get the total summary
            val year = Utils.today().toDate().get(Calendar.YEAR)

            // The year comes from Utils.today(), not from income_received_on. A missing summary
            // becomes a new SchoolIncomeSummary(), so the handler never sees null.
            this.getIncomeSummary(schoolId, year) {
                RecordIncomePlusCallback(this, incomes, schoolId, year, callback)(it ?: SchoolIncomeSummary())
            }
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Keyed by school, year and month, the same scope that getRevenueSummarySet replaces. The
     * result is null when that month is not cached.
     */
    override fun getRevenueSummary(
        schoolId: Int,
        year: Int,
        month: Int,
        callback: ((SchoolRevenueSummary?) -> Unit)
    ) {
        val db = LocalDB(context).readableDatabase

        try {
            val cursor = db.rawQuery("SELECT * FROM revenue_summary WHERE school_id=? and year=? and month=?", arrayOf(schoolId.toString(), year.toString(), month.toString()))

            val result = mutableListOf<SchoolRevenueSummary>()

            cursor.use {
                if (cursor.moveToFirst()) {
                    do {
                        val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))
                        val finalData = Gson().fromJson<SchoolRevenueSummary>(jsonData, SchoolRevenueSummary::class.java)

                        result.add(finalData)
                    } while (cursor.moveToNext())
                }
            }

            callback(result.firstOrNull())
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Uses the same three keys as getRevenueSummary, read from revenue_detail, and gives null when
     * that month is not cached.
     */
    override fun getRevenueDetail(
        schoolId: Int,
        year: Int,
        month: Int,
        callback: ((SchoolRevenueDetail?) -> Unit)
    ) {
        val db = LocalDB(context).readableDatabase

        try {
            val cursor = db.rawQuery("SELECT * FROM revenue_detail WHERE school_id=? and year=? and month=?", arrayOf(schoolId.toString(), year.toString(), month.toString()))

            val result = mutableListOf<SchoolRevenueDetail>()

            cursor.use {
                if (cursor.moveToFirst()) {
                    do {
                        val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))
                        val finalData = Gson().fromJson<SchoolRevenueDetail>(jsonData, SchoolRevenueDetail::class.java)

                        result.add(finalData)
                    } while (cursor.moveToNext())
                }
            }

            callback(result.firstOrNull())
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Reads the row that getPerformanceRevenueSummarySet stores for this school, year and month,
     * or gives null.
     */
    override fun getPerformanceRevenueSummary(
        schoolId: Int,
        year: Int,
        month: Int,
        callback: ((SchoolPerformanceRevenue?) -> Unit)
    ) {
        val db = LocalDB(context).readableDatabase

        try {
            val cursor = db.rawQuery("SELECT * FROM performance_revenue_summary WHERE school_id=? and year=? and month=?", arrayOf(schoolId.toString(), year.toString(), month.toString()))

            val result = mutableListOf<SchoolPerformanceRevenue>()

            cursor.use {
                if (cursor.moveToFirst()) {
                    do {
                        val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))
                        val finalData = Gson().fromJson<SchoolPerformanceRevenue>(jsonData, SchoolPerformanceRevenue::class.java)

                        result.add(finalData)
                    } while (cursor.moveToNext())
                }
            }

            callback(result.firstOrNull())
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Reads the row that getPerformanceFeeSummarySet stores for this school, year and month, or
     * gives null.
     */
    override fun getPerformanceFeeSummary(
        schoolId: Int,
        year: Int,
        month: Int,
        callback: ((SchoolStandarNonStanderLearner?) -> Unit)
    ) {
        val db = LocalDB(context).readableDatabase

        try {
            val cursor = db.rawQuery("SELECT * FROM performance_fee_summary WHERE school_id=? and year=? and month=?", arrayOf(schoolId.toString(), year.toString(), month.toString()))

            val result = mutableListOf<SchoolStandarNonStanderLearner>()

            cursor.use {
                if (cursor.moveToFirst()) {
                    do {
                        val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))
                        val finalData = Gson().fromJson<SchoolStandarNonStanderLearner>(jsonData, SchoolStandarNonStanderLearner::class.java)

                        result.add(finalData)
                    } while (cursor.moveToNext())
                }
            }

            callback(result.firstOrNull())
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Returns every row of the year, one for each item getPerformanceYTDSummarySet stored. The
     * list is empty, not null, when none is cached.
     */
    override fun getPerformanceYTDSummary(
        schoolId: Int,
        year: Int,
        callback: ((List<YTDIncome>?) -> Unit)
    ) {
        val db = LocalDB(context).readableDatabase

        try {
            val cursor = db.rawQuery("SELECT * FROM performance_ytd_summary WHERE school_id=? and year=?", arrayOf(schoolId.toString(), year.toString()))

            val result = mutableListOf<YTDIncome>()

            cursor.use {
                if (cursor.moveToFirst()) {
                    do {
                        val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))
                        val finalData = Gson().fromJson<YTDIncome>(jsonData, YTDIncome::class.java)

                        result.add(finalData)
                    } while (cursor.moveToNext())
                }
            }

            callback(result)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Returns all cached ratings of the school, in cursor order, or an empty list.
     */
    override fun get5StarRatings(schoolId: Int, callback: ((List<RatingMatrix>?) -> Unit)) {
        val db = LocalDB(context).readableDatabase

        try {
            val cursor = db.rawQuery("SELECT * FROM ratings WHERE school_id=?", arrayOf(schoolId.toString()))

            val result = mutableListOf<RatingMatrix>()

            cursor.use {
                if (cursor.moveToFirst()) {
                    do {
                        val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))
                        val finalData = Gson().fromJson<RatingMatrix>(jsonData, RatingMatrix::class.java)

                        result.add(finalData)
                    } while (cursor.moveToNext())
                }
            }

            callback(result)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    override fun getLearnerCountBreakup(schoolId: Int, callback: ((AgeGroupCount?) -> Unit)) {
        // This depends on getDataLists and findLearners calling back synchronously, so result is
        // filled before the callback below. When no datalists row is cached, result is returned as
        // constructed.
        val learnerRepository = LearnerRepositoryOffline(context)
        val result = AgeGroupCount()

        // LearnerCountBreakupCallback receives the learner repository, schoolId and this same
        // result object. Whatever it fills in becomes visible here through that object.
        this.getDataLists(schoolId, LearnerCountBreakupCallback(learnerRepository, schoolId, result))

        // Also reached when getDataLists fails: that call shows its own error and returns, and
        // result goes out as it then stands.
        callback(result)
    }

    /**
     * Returns the school's checklist in cursor order, or an empty list when none is cached.
     */
    override fun getRegistrationChecklist(
        schoolId: Int,
        callback: ((List<RegistrationChecklist>?) -> Unit)
    ) {
        val db = LocalDB(context).readableDatabase

        try {
            val cursor = db.rawQuery("SELECT * FROM registration_checklist WHERE school_id=?", arrayOf(schoolId.toString()))

            val result = mutableListOf<RegistrationChecklist>()

            cursor.use {
                if (cursor.moveToFirst()) {
                    do {
                        val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))
                        val finalData = Gson().fromJson<RegistrationChecklist>(jsonData, RegistrationChecklist::class.java)

                        result.add(finalData)
                    } while (cursor.moveToNext())
                }
            }

            callback(result)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Replaces the school's whole checklist in one transaction, whatever the connectivity. An
     * empty list clears it.
     */
    override fun saveRegistrationChecklist(
        schoolId: Int,
        checklist: List<RegistrationChecklist>,
        callback: () -> Unit
    ) {
        val db = LocalDB(context).writableDatabase

        try {
            db.beginTransaction()

            try {
                db.delete("registration_checklist", "school_id=?", arrayOf(schoolId.toString()))

                checklist.forEach {
                    val values = ContentValues()
                    values.put("checklist_id", it.checklist_id)
                    values.put("school_id", schoolId)
                    values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
                    values.put("data_row", Gson().toJson(it))
                    db.insert("registration_checklist", null, values)
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            callback()
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Replaces every cached school, not only those in data, because the delete has no condition.
     * An empty list therefore empties the table.
     */
    internal fun getSchoolsSet(data: List<School>, callback: (() -> Unit)) {
        // use closes the handle at the end. This method, like the other Set methods below, has no
        // catch: an exception rolls the transaction back, goes to the caller and skips callback.
        LocalDB(context).writableDatabase.use { db ->
            db.beginTransaction()

            try {
                db.delete("schools", null, null)

                data.forEach {
                    val values = ContentValues()
                    values.put("school_id", it.id)
                    // The Set methods write no offline value, except getCalendarSet.
                    values.put("data_row", Gson().toJson(it))
                    db.insert("schools", null, values)
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            callback()
        }
    }

    /**
     * data may be null. Gson writes it as the text null, which getDataLists decodes back to null.
     */
    internal fun getDataListsSet(data: DataLists?, schoolId: Int, callback: (() -> Unit)) {
        LocalDB(context).writableDatabase.use { db ->
            db.delete("datalists", "school_id=?", arrayOf(schoolId.toString()))

            // Here the delete and insert run outside a transaction, as they also do in the two
            // summary Set methods that follow.
            val values = ContentValues()
            values.put("school_id", schoolId)
            values.put("data_row", Gson().toJson(data))
            db.insert("datalists", null, values)

            callback()
        }
    }

    /**
     * Keeps one row per school and year. recordExpensePlus reads it back through
     * getExpenseSummary.
     */
    internal fun getExpenseSummarySet(data: SchoolExpenseSummary?, schoolId: Int, year: Int, callback: (() -> Unit)) {
        LocalDB(context).writableDatabase.use { db ->
            db.delete("expense_summary", "school_id=? and year=?", arrayOf(schoolId.toString(), year.toString()))

            val values = ContentValues()
            values.put("year", year)
            values.put("school_id", schoolId)
            values.put("data_row", Gson().toJson(data))
            db.insert("expense_summary", null, values)

            callback()
        }
    }

    /**
     * Replaces every expense_on_staff row of the school, including rows that recordExpenseSalary
     * added while offline.
     */
    internal fun getExpenseByStaffSet(data: List<SchoolExpense>, schoolId: Int, callback: (() -> Unit)) {
        LocalDB(context).writableDatabase.use { db ->
            db.beginTransaction()

            try {
                db.delete("expense_on_staff", "school_id=?", arrayOf(schoolId.toString()))

                data.forEach {
                    val values = ContentValues()
                    values.put("staff_id", it.staff_id)
                    values.put("school_id", schoolId)
                    values.put("data_row", Gson().toJson(it))
                    db.insert("expense_on_staff", null, values)
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            callback()
        }
    }

    /**
     * Keeps one row per school and year. recordIncomePlus reads it back through getIncomeSummary.
     */
    internal fun getIncomeSummarySet(data: SchoolIncomeSummary?, schoolId: Int, year: Int, callback: (() -> Unit)) {
        LocalDB(context).writableDatabase.use { db ->
            db.delete("income_summary", "school_id=? and year=?", arrayOf(schoolId.toString(), year.toString()))

            val values = ContentValues()
            values.put("year", year)
            values.put("school_id", schoolId)
            values.put("data_row", Gson().toJson(data))
            db.insert("income_summary", null, values)

            callback()
        }
    }

    /**
     * Replaces every income_from_learner row of the school, including rows that recordIncomeFees
     * added while offline.
     */
    internal fun getIncomeByLearnerSet(data: List<SchoolIncome>, schoolId: Int, callback: (() -> Unit)) {
        LocalDB(context).writableDatabase.use { db ->
            db.beginTransaction()

            try {
                db.delete("income_from_learner", "school_id=?", arrayOf(schoolId.toString()))

                data.forEach {
                    val values = ContentValues()
                    values.put("learner_id", it.learner_id)
                    values.put("school_id", schoolId)
                    values.put("data_row", Gson().toJson(it))
                    db.insert("income_from_learner", null, values)
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            callback()
        }
    }

    /**
     * Replaces the school's ratings, storing each item's id in rating_id.
     */
    internal fun get5StarRatingsSet(data: List<RatingMatrix>, schoolId: Int, callback: (() -> Unit)) {
        LocalDB(context).writableDatabase.use { db ->
            db.beginTransaction()

            try {
                db.delete("ratings", "school_id=?", arrayOf(schoolId.toString()))

                data.forEach {
                    val values = ContentValues()
                    values.put("rating_id", it.id)
                    values.put("school_id", schoolId)
                    values.put("data_row", Gson().toJson(it))
                    db.insert("ratings", null, values)
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            callback()
        }
    }

    /**
     * Replaces only the given month's row, so other months of the year stay cached.
     */
    internal fun getRevenueSummarySet(data: SchoolRevenueSummary?, schoolId: Int, year: Int, month: Int, callback: (() -> Unit)) {
        LocalDB(context).writableDatabase.use { db ->
            db.beginTransaction()

            try {
                db.delete("revenue_summary", "school_id=? and year=? and month=?", arrayOf(schoolId.toString(), year.toString(), month.toString()))

                val values = ContentValues()
                values.put("year", year)
                values.put("month", month)
                values.put("school_id", schoolId)
                values.put("data_row", Gson().toJson(data))
                db.insert("revenue_summary", null, values)

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            callback()
        }
    }

    /**
     * Same month scope as getRevenueSummarySet, applied to revenue_detail.
     */
    internal fun getRevenueDetailSet(data: SchoolRevenueDetail?, schoolId: Int, year: Int, month: Int, callback: (() -> Unit)) {
        LocalDB(context).writableDatabase.use { db ->
            db.beginTransaction()

            try {
                db.delete("revenue_detail", "school_id=? and year=? and month=?", arrayOf(schoolId.toString(), year.toString(), month.toString()))

                val values = ContentValues()
                values.put("year", year)
                values.put("month", month)
                values.put("school_id", schoolId)
                values.put("data_row", Gson().toJson(data))
                db.insert("revenue_detail", null, values)

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            callback()
        }
    }

    /**
     * Stores data as given, with no merge and no date conversion. deleteCalendar writes through
     * this, so removed events stay removed.
     */
    internal fun getCalendarSet(data: SchoolCalendar?, schoolId: Int, callback: (() -> Unit)) {
        LocalDB(context).writableDatabase.use { db ->
            db.beginTransaction()

            try {
                db.delete("calendar", "school_id=?", arrayOf(schoolId.toString()))

                val values = ContentValues()
                values.put("school_id", schoolId)
                values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
                values.put("data_row", Gson().toJson(data))
                db.insert("calendar", null, values)

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            callback()
        }
    }

    /**
     * Replaces only the row for this school, year and month.
     */
    internal fun getPerformanceRevenueSummarySet(data: SchoolPerformanceRevenue?, schoolId: Int, year: Int, month: Int, callback: (() -> Unit)) {
        LocalDB(context).writableDatabase.use { db ->
            db.beginTransaction()

            try {
                db.delete("performance_revenue_summary", "school_id=? and year=? and month=?", arrayOf(schoolId.toString(), year.toString(), month.toString()))

                val values = ContentValues()
                values.put("year", year)
                values.put("month", month)
                values.put("school_id", schoolId)
                values.put("data_row", Gson().toJson(data))
                db.insert("performance_revenue_summary", null, values)

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            callback()
        }
    }

    /**
     * Replaces only the row for this school, year and month, and data may be null.
     */
    internal fun getPerformanceFeeSummarySet(data: SchoolStandarNonStanderLearner?, schoolId: Int, year: Int, month: Int, callback: (() -> Unit)) {
        LocalDB(context).writableDatabase.use { db ->
            db.beginTransaction()

            try {
                db.delete("performance_fee_summary", "school_id=? and year=? and month=?", arrayOf(schoolId.toString(), year.toString(), month.toString()))

                val values = ContentValues()
                values.put("year", year)
                values.put("month", month)
                values.put("school_id", schoolId)
                values.put("data_row", Gson().toJson(data))
                db.insert("performance_fee_summary", null, values)

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            callback()
        }
    }

    /**
     * Replaces the whole year for the school. Each item's own month goes into the month column,
     * while getPerformanceYTDSummary filters by year only.
     */
    internal fun getPerformanceYTDSummarySet(data: List<YTDIncome>, schoolId: Int, year: Int, callback: (() -> Unit)) {
        LocalDB(context).writableDatabase.use { db ->
            db.beginTransaction()

            try {
                db.delete("performance_ytd_summary", "school_id=? and year=?", arrayOf(schoolId.toString(), year.toString()))

                data.forEach {
                    val values = ContentValues()
                    values.put("year", year)
                    values.put("month", it.month)
                    values.put("school_id", schoolId)
                    values.put("data_row", Gson().toJson(it))
                    db.insert("performance_ytd_summary", null, values)
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            callback()
        }
    }

    /**
     * Prints the exception, turns its message into display texts through Utils.handleAPIError, and
     * shows each as a long toast on the UI thread. It calls no callback, so a caller waiting on
     * one gets no answer.
     */
    private fun handleAPIError(ex: Exception) {
        println(ex)

        val msgs = Utils.handleAPIError(ex.message.toSafeString())
        (context as Activity).runOnUiThread { msgs.forEach { Toast.makeText(context, it, Toast.LENGTH_LONG).show() } }
    }
}
