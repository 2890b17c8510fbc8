/*
 * Reads a school's financial records that were saved on the device but are still pending upload,
 * and marks some of them as uploaded afterwards. Each local table stores one record per row as
 * JSON in its data_row column, and rows still pending have offline=1. Every getter queries one
 * such table, parses each row with Gson, and returns the list it collected. The setSynced methods
 * flip offline to 0, so those rows no longer appear in later reads. Each method opens its own
 * LocalDB helper and closes the database in its finally block, so no connection outlives a call.
 * Errors are not thrown to callers. They become toast messages, and the method returns whatever it
 * had collected before the failure.
 */
package za.org.zalvatro.data.repositories.OfflineRepository

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.widget.Toast

import com.google.gson.Gson

import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.OtherExpense
import za.org.zalvatro.data.models.OtherIncome
import za.org.zalvatro.data.models.SchoolExpense
import za.org.zalvatro.data.models.SchoolIncome
import za.org.zalvatro.data.models.TargetExpense
import za.org.zalvatro.data.models.TargetIncome
import za.org.zalvatro.data.models.Targets
import za.org.zalvatro.data.sqlite.LocalDB

/**
 * The context is nullable, but every error path casts it to Activity.
 */
class BusinessData(private val context: Context?) {

    /**
     * Fills one Targets object from two tables for the given school and year: expenses first, then
     * incomes. If the expense query fails, the income query is never run, and the caller receives
     * a Targets holding only the expenses read so far.
     */
    fun getTargets(schoolId: Int, year: Int): Targets {
        val targets = Targets()
        val db = LocalDB(context)
        val dbr = db.readableDatabase
        try {
            // The cursor variable is a var because the same variable is reused for the income
            // query below.
            var cur = dbr.rawQuery("SELECT * FROM target_expenses WHERE school_id=? and year=? and offline=1", arrayOf(schoolId.toString(), year.toString()))
            if (cur.moveToFirst()) {
                do {
                    // Cursor.getColumnIndex returns -1 for a missing column. getString(-1) then
                    // throws, and that error ends up in the catch block.
                    val data = cur.getString(cur.getColumnIndex("data_row"))
                    val targetExpense: TargetExpense = Gson().fromJson(data, TargetExpense::class.java)
                    targets.expenses.add(targetExpense)
                } while (cur.moveToNext())
            }
            cur.close()


            cur = dbr.rawQuery("SELECT * FROM target_income WHERE school_id=? and year=? and offline=1", arrayOf(schoolId.toString(), year.toString()))
            if (cur.moveToFirst()) {
                do {
                    val data = cur.getString(cur.getColumnIndex("data_row"))
                    val targetIncome: TargetIncome = Gson().fromJson(data, TargetIncome::class.java)
                    targets.incomes.add(targetIncome)
                } while (cur.moveToNext())
            }
            cur.close()
        } catch (e: Exception) {
            handleAPIError(e)
        } finally {
            dbr.close()
        }
        return targets
    }

    /**
     * Returns the pending staff expense rows for one school. There is no school filter on year
     * here.
     */
    fun getActualExpenseByStaff(schoolId: Int): List<SchoolExpense> {
        val expenses = ArrayList<SchoolExpense>()
        val db = LocalDB(context)
        val dbr = db.readableDatabase
        try {
            val cur = dbr.rawQuery("SELECT * FROM expense_on_staff WHERE school_id=? and offline=1", arrayOf(schoolId.toString()))
            if (cur.moveToFirst()) {
                do {
                    val data = cur.getString(cur.getColumnIndex("data_row"))
                    val item: SchoolExpense = Gson().fromJson(data, SchoolExpense::class.java)
                    expenses.add(item)
                } while (cur.moveToNext())
            }
            cur.close()
        } catch (e: Exception) {
            handleAPIError(e)
        } finally {
            dbr.close()
        }
        return expenses
    }

    /**
     * Same pattern as the staff expense reader, but reads from the expense_on_other table.
     */
    fun getActualExpenseOther(schoolId: Int): List<OtherExpense> {
        val expenses = ArrayList<OtherExpense>()
        val db = LocalDB(context)
        val dbr = db.readableDatabase
        try {
            val cur = dbr.rawQuery("SELECT * FROM expense_on_other WHERE school_id=? and offline=1", arrayOf(schoolId.toString()))
            if (cur.moveToFirst()) {
                do {
                    val data = cur.getString(cur.getColumnIndex("data_row"))
                    val item: OtherExpense = Gson().fromJson(data, OtherExpense::class.java)
                    expenses.add(item)
                } while (cur.moveToNext())
            }
            cur.close()
        } catch (e: Exception) {
            handleAPIError(e)
        } finally {
            dbr.close()
        }
        return expenses
    }

    /**
     * Once Sync has sent them, the school's other expenses recorded offline are no longer pending.
     */
    fun setActualExpenseOtherSynced(schoolId: Int) = setSynced("expense_on_other", schoolId)

    /**
     * Returns the pending learner income rows for one school.
     */
    fun getActualIncomeByLearner(schoolId: Int): List<SchoolIncome> {
        val incomes = ArrayList<SchoolIncome>()
        val db = LocalDB(context)
        val dbr = db.readableDatabase
        try {
            val cur = dbr.rawQuery("SELECT * FROM income_from_learner WHERE school_id=? and offline=1", arrayOf(schoolId.toString()))
            if (cur.moveToFirst()) {
                do {
                    val data = cur.getString(cur.getColumnIndex("data_row"))
                    val item: SchoolIncome = Gson().fromJson(data, SchoolIncome::class.java)
                    incomes.add(item)
                } while (cur.moveToNext())
            }
            cur.close()
        } catch (e: Exception) {
            handleAPIError(e)
        } finally {
            dbr.close()
        }
        return incomes
    }

    /**
     * Returns the pending other income rows. Pair this with setActualIncomeOtherSynced once they
     * are sent.
     */
    fun getActualIncomeOther(schoolId: Int): List<OtherIncome> {
        val incomes = ArrayList<OtherIncome>()
        val db = LocalDB(context)
        val dbr = db.readableDatabase
        try {
            val cur = dbr.rawQuery("SELECT * FROM income_from_other WHERE school_id=? and offline=1", arrayOf(schoolId.toString()))
            if (cur.moveToFirst()) {
                do {
                    val data = cur.getString(cur.getColumnIndex("data_row"))
                    val item: OtherIncome = Gson().fromJson(data, OtherIncome::class.java)
                    incomes.add(item)
                } while (cur.moveToNext())
            }
            cur.close()
        } catch (e: Exception) {
            handleAPIError(e)
        } finally {
            dbr.close()
        }
        return incomes
    }

    /**
     * Once Sync has sent them, the school's other incomes recorded offline are no longer pending.
     */
    fun setActualIncomeOtherSynced(schoolId: Int) = setSynced("income_from_other", schoolId)

    /**
     * Changes only rows of this school that are still pending. For example, a table with school 5
     * rows flagged 1, 1 and 0 ends with all three at 0, and only two rows are updated. Other
     * schools' rows are untouched.
     */
    private fun setSynced(table: String, schoolId: Int) {
        val db = LocalDB(context)
        val dbw = db.writableDatabase
        try {
            val values = ContentValues()
            values.put("offline", 0)
            // The table name is not a bound argument. The only callers pass the fixed names
            // expense_on_other and income_from_other.
            dbw.update(table, values, "school_id=? and offline=1", arrayOf(schoolId.toString()))
        } catch (e: Exception) {
            handleAPIError(e)
        } finally {
            dbw.close()
        }
    }

    /**
     * Prints the exception, then shows one long toast for each message that Utils.handleAPIError
     * derives from the exception text.
     */
    private fun handleAPIError(ex: Exception) {
        println(ex)
        val ex1 = ex.message.toSafeString()
        val messages = Utils.handleAPIError(ex1)
        (context as Activity).runOnUiThread {
            for (message in messages) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }
}
