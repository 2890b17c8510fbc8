/*
 * Shows a month's expense performance from a parcelable passed in the arguments: a total for
 * actual spending, a total for targeted spending and a food percentage, then one row per staff
 * position. onViewCreated reads the arguments into dataset, sums both expense sets for the header
 * views and calls databind. databind writes the matching target onto each actual salary record in
 * place and hands those same records to a RecyclerView adapter.
 */
package za.org.zalvatro.fragments.MyBusiness.ViewMonthlyPerformance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.ActualStaffSalary
import za.org.zalvatro.data.models.SchoolPerformanceRevenue
import za.org.zalvatro.holders.MonthlyExpensePerformanceViewHolder

class TotalExpensesFragment : Fragment(), View.OnClickListener {

    /**
     * Set from the "PerformaceRevenueSummary" argument in onViewCreated; databind reads and
     * changes it, so it must be set first.
     */
    var dataset: SchoolPerformanceRevenue? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_total_expenses, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val btnBack: Button = requireView().findViewById(R.id.btnBack)
        btnBack.setOnClickListener(this@TotalExpensesFragment)
        dataset = arguments?.getParcelable<SchoolPerformanceRevenue>("PerformaceRevenueSummary")
        // Holds actual spending: every actual salary plus every paid other expense, with nulls and
        // missing lists counted as 0, e.g. salaries of 3000 and 2000 plus 500 paid gives 5500.
        val targetincome: Int = (dataset?.expenses?.actual_staff_salary?.map { it -> it.actual_salary ?: 0 }?.sum() ?: 0) +
            (dataset?.expenses?.actual_other_expenses?.map { it -> it.amount_paid ?: 0 }?.sum() ?: 0)
        // Holds targeted spending, summed the same way from the target salaries and the targeted
        // other expenses.
        val actualexpense: Int = (dataset?.expenses?.targeted_staff_salary?.map { it -> it.targets ?: 0 }?.sum() ?: 0) +
            (dataset?.expenses?.targeted_other_expenses?.map { it -> it.amount ?: 0 }?.sum() ?: 0)
        val tv_title_month: TextView = requireView().findViewById(R.id.tv_title_month)
        tv_title_month.text = this?.arguments?.getString("targetMonthYear")
        val tv_Actual_expense: TextView = requireView().findViewById(R.id.tv_Actual_expense)
        // The actual total goes to the actual view and the targeted total to the target view, each
        // prefixed with R.
        tv_Actual_expense.text = "R$targetincome"
        val tv_Target_expense: TextView = requireView().findViewById(R.id.tv_Target_expense)
        tv_Target_expense.text = "R$actualexpense"
        val tv_Foodpercentage: TextView = requireView().findViewById(R.id.tv_Foodpercentage)
        // The percent sign is placed before the value, and 0 is shown when the field or the
        // dataset is null.
        tv_Foodpercentage.text = "%${dataset?.food_percentage ?: 0}"
        databind()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()
        }
    }

    private fun databind() {
        // Total of all targeted other expenses, used as the target for the row whose position is
        // "Other".
        var other = dataset?.expenses?.targeted_other_expenses?.map { it -> it.amount ?: 0 }?.sum() ?: 0
        dataset?.expenses?.actual_staff_salary?.forEach { actual ->
            var target = dataset?.expenses?.targeted_staff_salary?.firstOrNull { it.name == actual.position  }
            actual.position = actual.position
            actual.actual_salary = actual.actual_salary
            // The "Other" row takes the pooled other-expense target, e.g. targeted amounts of 300
            // and 200 give 500. Every other row takes its matched target, or null if none matched.
            // The record is changed in place, so the adapter's rows carry the value.
            actual.targets_salary=if (actual.position== "Other") other else  target?.targets

        }
        // Falls back to an empty list when there are no actual salaries, so the RecyclerView shows
        // no rows.
        val sorteedList: List<ActualStaffSalary> = dataset?.expenses?.actual_staff_salary?:ArrayList<ActualStaffSalary>();
        val adapter: RecyclerViewAdapter<ActualStaffSalary> =
            object : RecyclerViewAdapter<ActualStaffSalary>(sorteedList) {
                override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                    return MonthlyExpensePerformanceViewHolder(view)
                }

                override fun getLayoutId(position: Int, obj: ActualStaffSalary): Int {
                    return R.layout.fragment_tatal_monthly_expenses_list
                }

                // Rows are for display only, so taps do nothing.
                override fun onItemClick(position: Int, view: View, obj: ActualStaffSalary) {

                }
            }

        val ChildreList = requireView().findViewById<RecyclerView>(R.id.rv_monthly_expenses_list)
        ChildreList.layoutManager = LinearLayoutManager(activity)
        val earningList = requireView().findViewById<RecyclerView>(R.id.rv_monthly_expenses_list)
        earningList.adapter = adapter
    }
}
