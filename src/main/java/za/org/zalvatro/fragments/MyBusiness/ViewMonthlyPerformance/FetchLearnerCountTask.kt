/*
 * Loads one school's performance fee summary for a given month. On the UI thread it fills the
 * learner capacity and actual-count labels, colours them by how full the school is, and derives
 * the average fee. The task is a Function0, so it runs when invoked. The repository callback
 * stores the result on the fragment before any view is touched. manageGraph runs last so it sees
 * the new average_fees. A null result shows the offline confirmation instead.
 */
package za.org.zalvatro.fragments.MyBusiness.ViewMonthlyPerformance

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt
import za.org.zalvatro.R
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager

class FetchLearnerCountTask(
    private val fragment: ViewPerformanceStep1Fragment,
    private val schoolId: Int,
    private val year: Int,
    private val month: Int,
    private val progressDialog: Dialog?
) : Function0<Unit> {

    @SuppressLint("SetTextI18n")
    override fun invoke() {
        val context = fragment.activity as Context?
        DataFacade(context)
                .schoolRepository
                .getPerformanceFeeSummary(schoolId, year, month) { result ->
                    if (result == null) fragment.activity?.showOfflineConfirmation() else {
                        fragment.datasetLearnerCount = result
                        fragment.activity?.runOnUiThread {
                            // The callback can arrive after the fragment's view is gone, and
                            // without this guard the requireView calls below would throw.
                            if (fragment.view == null) return@runOnUiThread
                            val finalActualLearnerCount = fragment.datasetLearnerCount?.actual_learner_count
                            fragment.requireView().findViewById<TextView>(R.id.tv_learner_capacity).text = DataManager.Factory.schoolInstance.capacity.toString()
                            fragment.requireView().findViewById<TextView>(R.id.tv_learner_Actual).text = finalActualLearnerCount.toString()

                            // Percentage of capacity filled: 105 learners in a capacity of 100
                            // gives 105. A zero or missing capacity divides by 0f, which gives
                            // Infinity, or NaN when the count is also 0.
                            val actPer =  ( (finalActualLearnerCount?.toFloat() ?: 0f) / (DataManager.Factory.schoolInstance.capacity?.toFloat() ?: 0f)) * 100f

                            // Only 100 to 110 inclusive counts as on target, so 95 or 111 turns
                            // both labels red. Infinity also lands here, while NaN fails both
                            // comparisons and falls through.
                            if (actPer > 110 || actPer < 100) {
                                fragment.requireView().findViewById<TextView>(R.id.tv_Actual_Enrolled_Learner_text).setTextColor(Color.parseColor("#ff0000"))
                                fragment.requireView().findViewById<TextView>(R.id.tv_learner_Actual).setTextColor(Color.parseColor("#ff0000"))
                            }else if (DataManager.Factory.schoolInstance.capacity == 0) {
                                // Reached when 0 learners over a capacity of 0 gives NaN, which is
                                // also shown red.
                                fragment.requireView().findViewById<TextView>(R.id.tv_Actual_Enrolled_Learner_text).setTextColor(Color.parseColor("#ff0000"))
                                fragment.requireView().findViewById<TextView>(R.id.tv_learner_Actual).setTextColor(Color.parseColor("#ff0000"))
                            }else{
                                // In-range occupancy, e.g. 104 of 100, shows both labels in dark
                                // green.
                                fragment.requireView().findViewById<TextView>(R.id.tv_Actual_Enrolled_Learner_text).setTextColor(ContextCompat.getColor(fragment.activity!!, R.color.green_dark))
                                fragment.requireView().findViewById<TextView>(R.id.tv_learner_Actual).setTextColor(ContextCompat.getColor(fragment.activity!!, R.color.green_dark))
                            }

                            val actualTargetedSubsidy : Int = fragment.dataset?.incomes?.targeted_subsidy ?: 0
                            // Fees come from the other dataset on the fragment, and a missing fee
                            // entry counts as 0.
                            val listTotalSchoolFees = fragment.dataset?.incomes?.actual_school_fees?.map{ it.actual_fees ?: 0 } ?: emptyList()

                            val totalAmount: Int =  listTotalSchoolFees.sum() + actualTargetedSubsidy
                            // Fees of 1000 and 2000 plus a subsidy of 500 over 5 learners give
                            // 3500 / 5 = 700. A zero or missing count divides by NaN instead of
                            // zero.
                            val averageFee = totalAmount.toFloat() / (finalActualLearnerCount?.toFloat()?.takeIf { it != 0f } ?: Float.NaN);

                            // NaN, from a missing or zero learner count, is stored as 0.
                            fragment.dataset?.average_fees = if(averageFee.isNaN()) 0 else averageFee.roundToInt()
                            // Must follow the average_fees assignment so the graph is drawn from
                            // the updated value.
                            fragment.manageGraph();
                        }
                    }
                }
        // Dismissed once getPerformanceFeeSummary returns: after its callback has run, or after an
        // error that skips the callback.
        progressDialog?.dismiss()
    }
}
