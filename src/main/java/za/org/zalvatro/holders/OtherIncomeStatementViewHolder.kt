/*
 * Binds one other-income row of an income statement with the date received, the source and the
 * amount prefixed with R; click listeners are accepted but ignored.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.IncomeOther
import za.org.zalvatro.giraffe.R

class OtherIncomeStatementViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<IncomeOther> {
    private val tvReceivedDate: TextView = itemView.findViewById(R.id.tvReceivedDate)
    private val tvReceivedSource: TextView = itemView.findViewById(R.id.tvReceivedSource)
    private val tvReceivedAmount: TextView = itemView.findViewById(R.id.tvReceivedAmount)

    override fun bind(data: IncomeOther) {
        // Uses the same Utils.formatAppDate call as the expense statement rows, so dates on both
        // statements look alike.
        tvReceivedDate.text = Utils.formatAppDate(data.amount_received_on)
        tvReceivedSource.text = data.source
        // amount_received is interpolated through its own string form, with no rounding or
        // separators added here.
        tvReceivedAmount.text = "R${data.amount_received}"
    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {

    }
}
