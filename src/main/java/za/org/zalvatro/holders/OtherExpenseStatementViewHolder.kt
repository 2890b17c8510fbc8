/*
 * Binds one other-expense row of an expense statement. It shows the expense type name, the payment
 * date formatted through Utils.formatAppDate, and the paid amount prefixed with R; the row has no
 * click handling.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.ExpenseOther

class OtherExpenseStatementViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<ExpenseOther> {

    private val tvExpenseType: TextView = itemView.findViewById(R.id.tvExpenseType)
    private val tvPaidDate: TextView = itemView.findViewById(R.id.tvPaidDate)
    private val tvPaidAmount: TextView = itemView.findViewById(R.id.tvPaidAmount)


    override fun bind(data: ExpenseOther) {
        tvExpenseType.text = data.expenseTypeName
        tvPaidDate.text = Utils.formatAppDate(data.amount_paid_on)
        // amount_paid is interpolated through its own string form, with no rounding or separators
        // added here.
        tvPaidAmount.text = "R${data.amount_paid}"
    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
    }


}
