/*
 * Counts the business records still held offline for the current school and appends one dataset
 * per sync category to the fragment's list. It then posts ShowBusinessSyncDialog on the activity's
 * UI thread and dismisses the progress dialog. Counts become labels such as "4 pending offline
 * data", or "No pending offline data" at zero. The school id must be set, because the !! throws
 * when it is null.
 */
package za.org.zalvatro.fragments

import android.app.Dialog
import android.content.SharedPreferences

import java.util.Calendar

import za.org.zalvatro.common.OfflineSync
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toDate
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.repositories.OfflineRepository.BusinessData

internal class FetchOfflineBusinessData(val fragment: ManualSyncFragment,
                                               val prefs: SharedPreferences?, private val progressDialog: Dialog?): () -> Unit {

    override fun invoke() {
        val schoolId = DataManager.schoolInstance.id!!
        val data = BusinessData(fragment.activity)
        // Targets are read only for the year of Utils.today(), and the income and expense targets
        // are summed into one count.
        val targets = data.getTargets(schoolId, Utils.today().toDate().get(Calendar.YEAR))
        val target = (targets.incomes.size + targets.expenses.size)
        this.fragment.datasets.add(OfflineDataset(OfflineSync.TARGET, "${if (target > 0) target else "No"} pending offline data"))

        val expenseByStaffs = data.getActualExpenseByStaff(schoolId)
        val expenseOthers = data.getActualExpenseOther(schoolId)
        val incomeByLearners = data.getActualIncomeByLearner(schoolId)
        val incomeOthers = data.getActualIncomeOther(schoolId)
        // Sums four actual lists, incomes included, into one count; for example 2, 1, 0 and 3 give
        // "6 pending offline data".
        val expenses = expenseByStaffs.size + expenseOthers.size + incomeByLearners.size + incomeOthers.size
        this.fragment.datasets.add(OfflineDataset(OfflineSync.ACTUAL, "${if (expenses > 0) expenses else "No"} pending offline data"))

        // The performance categories are always listed with a fixed read-only label, and no
        // repository query is made for them.
        this.fragment.datasets.add(OfflineDataset(OfflineSync.PERFORMANCE_REVENUE, "[Read only data]"))
        this.fragment.datasets.add(OfflineDataset(OfflineSync.PERFORMANCE_RATING, "[Read only data]"))

        fragment.activity?.runOnUiThread(ShowBusinessSyncDialog(this))

        progressDialog?.dismiss()
    }
}
