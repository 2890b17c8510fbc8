/*
 * Binds one staff salary line of the monthly expense performance list. It shows the position, the
 * actual salary prefixed with R, and a fixed dash in the target column; clicks are not handled.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.ActualStaffSalary

class MonthlyExpensePerformanceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<ActualStaffSalary> {
    private val tvSalaryFor: TextView = itemView.findViewById(R.id.tv_salary_for)
    private val tvPaidSalary: TextView = itemView.findViewById(R.id.tv_paid_salary)
    private val tvTargetSalary: TextView = itemView.findViewById(R.id.tv_target_salary)

    override fun bind(data: ActualStaffSalary) {
        tvSalaryFor.text = data.position
        // A null actual_salary is shown as R0 rather than Rnull.
        tvPaidSalary.text = "R${(data.actual_salary ?: 0)}"
        tvTargetSalary.text = "-"

    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {

    }
}
