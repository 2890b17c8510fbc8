/*
 * Shows one salary payment in a list row: the staff member's full name, the paid date formatted by
 * Utils.formatAppDate, and the paid amount. No click handling is wired.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.ExpenseSalary

class SalaryExpenseStatementViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<ExpenseSalary> {

    private val tvStaffName: TextView = itemView.findViewById(R.id.tvStaffName)
    private val tvPaidDate: TextView = itemView.findViewById(R.id.tvPaidDate)
    private  val tvPaidAmount: TextView= itemView.findViewById(R.id.tvPaidAmount)

    override fun bind(data: ExpenseSalary) {

        tvStaffName?.text = data.staff_first_name +" "+ data.staff_last_name
        tvPaidDate.text = Utils.formatAppDate(data.amount_paid_on)
        // The amount's plain string form follows the "R" prefix directly, with no rounding or
        // grouping.
        tvPaidAmount.text= "R"+data.amount_paid
    }

    /**
     * Left empty, so taps on these rows report nothing.
     */
    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {

    }

}
