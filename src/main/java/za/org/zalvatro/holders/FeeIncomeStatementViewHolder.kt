/*
 * Binds one received school-fee record into a row of learner name, received date and amount; rows
 * get no click handling.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.IncomeFee

class FeeIncomeStatementViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<IncomeFee> {

    private val tvLeanerName: TextView = itemView.findViewById(R.id.tvLeanerName)
    private val tvReceivedDate: TextView = itemView.findViewById(R.id.tvReceivedDate)
    private val tvReceivedAmount: TextView = itemView.findViewById(R.id.tvReceivedAmount)


    override fun bind(data: IncomeFee) {
        // First and last name are joined with a single space.
        tvLeanerName.text = "${data.learner_first_name} ${data.learner_last_name}"
        // The date text comes from Utils.formatAppDate, not from the raw field.
        tvReceivedDate.text = Utils.formatAppDate(data.fee_received_on)
        // The amount gets an "R" prefix and no formatting of its own, so 150 shows as "R150".
        tvReceivedAmount.text = "R${data.fee_received}"



    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
    }
}
