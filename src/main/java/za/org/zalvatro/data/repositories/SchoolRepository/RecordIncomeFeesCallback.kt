/*
 * Applies a batch of learner fee payments offline. Given the stored learner income rows, it lowers
 * each paying learner's fee due in income_from_learner. It then adds the payments to the current
 * year's school income summary, recomputes that summary's total and saves it before calling
 * callback.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.google.gson.Gson

import java.util.Calendar

import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toDate
import za.org.zalvatro.data.models.SchoolIncome
import za.org.zalvatro.data.models.SchoolIncomeSummary

class RecordIncomeFeesCallback(private val repository:SchoolRepositoryOffline, val incomes:List<SchoolIncome>, private val db: SQLiteDatabase, private val schoolId:Int, private val callback: (summary:SchoolIncomeSummary?)->Unit):(List<SchoolIncome>)->Unit {
    override fun invoke(learnerIncome: List<SchoolIncome>) {
        // Reduce each learner's outstanding fee by the amount received and store the updated row
        for(income in incomes) {
            // An income with no matching learner row updates nothing here, but it is still counted
            // in the summary below.
            val inc = learnerIncome.find { it.learner_id == income.learner_id }

            if (inc != null) {
                // A null fee due counts as zero: a fee due of 500 less 200 received leaves 300,
                // and a null fee due less 200 leaves -200.
                inc.fee_due = (inc.fee_due ?: 0) - (income.fee_received ?: 0)

                val values = ContentValues()
                values.put("data_row", Gson().toJson(inc))

                db.update("income_from_learner", values, "learner_id=? and offline=0", arrayOf(inc.learner_id.toString()))
            }
        }

        val year = Utils.today().toDate().get(Calendar.YEAR)

        // If no summary is stored, a new empty one is used, so the payment total is still saved.
        repository.getIncomeSummary(schoolId,year){ summary -> val it = summary ?: SchoolIncomeSummary()

            it?.actual?.breakup?.learner_fee = (it?.actual?.breakup?.learner_fee ?: 0f) + incomes.sumBy {it.fee_received?:0 }

            // The actual total is the sum of its breakup parts
            it?.actual?.amount = (it?.actual?.breakup?.learner_fee ?: 0f) + (it?.actual?.breakup?.subsidy ?: 0f) + (it?.actual?.breakup?.other ?: 0f)

            repository.getIncomeSummarySet(it,schoolId,year){

                callback(it)
            }
        }

    }

}
