/*
 * Starts the month's revenue summary fetch for one school when invoked and passes itself to
 * RevenueSummaryCallback, which can read the public fragment, year and month.
 */
package za.org.zalvatro.fragments.MyBusiness.ViewMonthlyPerformance

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import za.org.zalvatro.data.DataFacade

class RevenueSummaryTask(
    val fragment: ViewPerformanceStep1Fragment,
    private val schoolId: Int,
    val year: Int,
    val month: Int,
    private val progressDialog: Dialog?
) : Function0<Unit> {

    @SuppressLint("SetTextI18n")
    override fun invoke() {
        val context = fragment.activity as Context?
        DataFacade(context)
                .schoolRepository
                .getPerformanceRevenueSummary(schoolId, year, month, RevenueSummaryCallback(this))
        // Runs as soon as the fetch call returns, not when the callback fires.
        progressDialog?.dismiss()
    }
}
