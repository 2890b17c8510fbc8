/*
 * Applies a batch of staff salary payments. Each payment lowers the matching staff row's
 * salary_due and rewrites that row in expense_on_staff. Then the current year's expense summary is
 * loaded and handed to RecordExpenseSalarySummaryCallback.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.google.gson.Gson

import java.util.Calendar

import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toDate
import za.org.zalvatro.data.models.SchoolExpense
import za.org.zalvatro.data.models.SchoolExpenseSummary

// Record Expense Callback classes
internal class RecordExpenseSalaryStaffCallback(
    internal val offline: SchoolRepositoryOffline,
    internal val expenses: List<SchoolExpense>,
    internal val db: SQLiteDatabase,
    internal val schoolId: Int,
    internal val onResult: (SchoolExpenseSummary?) -> Unit
) : (List<SchoolExpense>) -> Unit {
    override fun invoke(staffExpense: List<SchoolExpense>) {
        expenses.forEach { expense ->
            val oexpense = staffExpense.find { it.staff_id == expense.staff_id }
            // A payment with no matching staff_id is skipped, and only the first match is updated.
            oexpense?.let {
                // Null amounts count as 0; for example, a due of 5000 minus a payment of 1500
                // leaves 3500.
                it.salary_due = (it.salary_due ?: 0f) - (expense.salary_paid ?: 0f)
                val values = ContentValues()
                values.put("data_row", Gson().toJson(it))
                // Only rows for that staff_id with offline=0 are rewritten, and the whole updated
                // object is stored as JSON.
                db.update(
                    "expense_on_staff",
                    values,
                    "staff_id=? and offline=0",
                    arrayOf("" + it.staff_id)
                )
            }
        }
        val currentYear = Utils.today().toDate().get(Calendar.YEAR)
        // A missing summary is replaced by an empty SchoolExpenseSummary, so the next step never
        // receives null.
        offline.getExpenseSummary(schoolId,currentYear) { RecordExpenseSalarySummaryCallback(this,currentYear)(it ?: SchoolExpenseSummary()) }
    }
}
