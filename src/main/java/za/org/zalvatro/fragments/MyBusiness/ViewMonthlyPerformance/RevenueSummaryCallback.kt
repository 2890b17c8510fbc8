/*
 * Turns a fetched monthly revenue record into the summary figures and charts on the fragment held
 * by a RevenueSummaryTask. A null record makes the activity show an offline confirmation, and
 * nothing else happens. Otherwise the record is stored on the fragment. On the UI thread, income
 * and expense totals are then summed from that stored copy, written into TextViews prefixed with
 * "R", and passed to the fragment's chart methods. The last step asks the fragment for learner
 * counts for the task's year and month.
 */
package za.org.zalvatro.fragments.MyBusiness.ViewMonthlyPerformance

import android.graphics.Color
import android.widget.TextView
import java.util.Locale
import kotlin.math.abs
import za.org.zalvatro.R
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.data.models.SchoolPerformanceRevenue

/**
 * Because the class implements the function type, an instance can be passed wherever a
 * (SchoolPerformanceRevenue?) -> Unit callback is expected; the holder supplies the fragment, year
 * and month.
 */
class RevenueSummaryCallback(private val holder: RevenueSummaryTask) :
    (SchoolPerformanceRevenue?) -> Unit {
    override fun invoke(revenue: SchoolPerformanceRevenue?) {
        val fragment = holder.fragment
        // A null record is handled as a failed fetch, so the fragment's dataset keeps whatever it
        // held before.
        if (revenue == null) {
            fragment.activity?.showOfflineConfirmation()
            return
        } else {
            // Every figure below is read back from fragment.dataset rather than from revenue, so
            // this assignment must come before the UI block is posted.
            fragment.dataset = revenue
            // Nothing is drawn if the fragment has no activity or its view is gone when this
            // block runs.
            fragment.activity?.runOnUiThread {
                if (fragment.view == null) return@runOnUiThread
                // Actual income adds other income, subsidy and each school-fee entry's
                // actual_fees, where any missing list or value counts as 0; for example, 100 + 200
                // + (50 + null) gives 350.
                val actual_income =
                    (fragment.dataset?.incomes?.actual_other_income ?: 0).plus(fragment.dataset?.incomes?.actual_subsidy ?: 0)
                        .plus(fragment.dataset?.incomes?.actual_school_fees?.sumOf { it.actual_fees ?: 0 } ?: 0)
                // Target income follows the same pattern with the targeted subsidy, other and
                // school-fee fields.
                val target_income =
                    (fragment.dataset?.incomes?.targeted_subsidy ?: 0).plus(fragment.dataset?.incomes?.targeted_other ?: 0)
                        .plus(fragment.dataset?.incomes?.targeted_school_fees?.sumOf { it.targeted_fees ?: 0 } ?: 0)

                // Expense totals sum the staff-salary entries and the other-expense entries, using
                // targets and amount for the target side and actual_salary and amount_paid for the
                // actual side.
                val target_expense =
                    (fragment.dataset?.expenses?.targeted_staff_salary?.sumOf { it.targets ?: 0 } ?: 0)
                        .plus(fragment.dataset?.expenses?.targeted_other_expenses?.sumOf { it.amount ?: 0 } ?: 0)
                val actual_expense =
                    (fragment.dataset?.expenses?.actual_staff_salary?.sumOf { it.actual_salary ?: 0 } ?: 0)
                        .plus(fragment.dataset?.expenses?.actual_other_expenses?.sumOf { it.amount_paid ?: 0 } ?: 0)

                // For example, an actual income of 350 against an actual expense of 500 gives
                // -150.
                val actual_profit = actual_income.minus(actual_expense)
                fragment.requireView().findViewById<TextView>(R.id.tv_Actual_Income).text =
                    "R$actual_income"
                fragment.requireView().findViewById<TextView>(R.id.tv_target_Income).text =
                    "R$target_income"


                fragment.requireView().findViewById<TextView>(R.id.tv_Actual_Expense).text =
                    "R$actual_expense"
                fragment.requireView().findViewById<TextView>(R.id.tv_Target_Expense).text =
                    "R$target_expense"
                var profit_val = actual_profit
                // Only a negative profit changes the label to "Loss" in red and keeps its absolute
                // value, so -150 is shown as "R 150"; a zero or positive profit leaves the label
                // as the layout set it.
                if (actual_profit < 0) {
                    fragment.requireView().findViewById<TextView>(R.id.tv_profit_text).text =
                        "Loss"
                    fragment.requireView().findViewById<TextView>(R.id.tv_profit_text)
                        .setTextColor(Color.parseColor("#ff0000"))
                    profit_val = abs(actual_profit)
                }

                fragment.requireView().findViewById<TextView>(R.id.tv_profit_value).text =
                    "R $profit_val"


                // The charts take the same integer totals as the text views, converted to Float.
                fragment.drawIncomeCharts(
                    totalActual = actual_income.toFloat(),
                    totalTarget = target_income.toFloat()
                )
                fragment.requireView().findViewById<TextView>(R.id.tv_Income_Actual).text =
                    "R$actual_income"
                fragment.requireView().findViewById<TextView>(R.id.tv_Income_Target).text =
                    "R$target_income"
                fragment.requireView()
                    .findViewById<TextView>(R.id.tv_Income_Actual_Subsidy).text =
                    "R${fragment.dataset?.incomes?.actual_subsidy ?: 0}"
                fragment.requireView()
                    .findViewById<TextView>(R.id.tv_Income_Target_Subsidy).text =
                    "R${fragment.dataset?.incomes?.targeted_subsidy ?: 0}"
                // The fee and subsidy breakdowns repeat the sums used for the income totals, so
                // the parts add up to the totals shown above.
                fragment.requireView()
                    .findViewById<TextView>(R.id.tv_Income_Actual_fees).text =
                    "R${fragment.dataset?.incomes?.actual_school_fees?.sumOf { it.actual_fees ?: 0 } ?: 0}"
                fragment.requireView()
                    .findViewById<TextView>(R.id.tv_Income_Target_fees).text =
                    "R${fragment.dataset?.incomes?.targeted_school_fees?.sumOf { it.targeted_fees ?: 0 } ?: 0}"

                fragment.drawExpenseCharts(
                    totalActual = actual_expense.toFloat(),
                    totalTarget = target_expense.toFloat()
                )
                fragment.requireView().findViewById<TextView>(R.id.tv_Expense_Actual).text =
                    "R$actual_expense"
                fragment.requireView().findViewById<TextView>(R.id.tv_Expense_Target).text =
                    "R$target_expense"
                fragment.requireView()
                    .findViewById<TextView>(R.id.tv_Expense_Actual_Salaries).text =
                    "R${
                        fragment.dataset?.expenses?.actual_staff_salary?.sumOf { it.actual_salary ?: 0 } ?: 0
                    }"
                // Targeted salaries are the other expenses whose type is "salary"
                fragment.requireView()
                    .findViewById<TextView>(R.id.tv_Expense_Target_Salaries).text =
                    "R${
                        fragment.dataset?.expenses?.targeted_other_expenses?.filter { it.expense_type?.lowercase(Locale.getDefault()) == "salary" }
                            ?.sumOf { it.amount ?: 0 } ?: 0
                    }"

                // This is called last, after every summary view is filled, with the year and month
                // carried by the task.
                fragment.fetchSchoolLearnerCountDetails(holder.year, holder.month)
            }
        }

    }
}
