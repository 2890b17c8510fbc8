/*
 * Binds one payment record into a list row: the fee, discount and paid amounts, each next to the
 * same received date, with the fee group shown or hidden per record. The seven text views are
 * looked up once when the holder is built. bind rewrites all of them and the fee visibility on
 * every call, so a recycled row never keeps values from an earlier record.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.RecordData
import za.org.zalvatro.giraffe.R

class PaymentRecordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<RecordData> {

    private val textViewfee: TextView = itemView.findViewById(R.id.tv_fees)
    private val textViewDiscount: TextView = itemView.findViewById(R.id.tv_discountfees)
    private val textViewPiad: TextView = itemView.findViewById(R.id.tv_paidfees)
    private val textViewfee_date: TextView = itemView.findViewById(R.id.tv_fees_date)
    private val textViewDiscount_date: TextView = itemView.findViewById(R.id.tv_discountfees_date)
    private val textViewPiad_date: TextView = itemView.findViewById(R.id.tv_paidfees_date)
    private val feeTitle: TextView= itemView.findViewById(R.id.fee_title)



    override fun bind(data: RecordData) {
        // All three date views show the same received_on_date, and a null date becomes empty text.
        textViewfee_date.text = data.received_on_date ?: ""
        textViewDiscount_date.text = data.received_on_date ?: ""
        textViewPiad_date.text = data.received_on_date ?: ""
        // Null amounts print as "0"; for example a null fee shows "0", and a fee of 150 shows
        // "150".
        textViewfee.text = (data?.fee?:0).toString()
        textViewDiscount.text = (data?.amount_discounted?:0).toString()
        textViewPiad.text = (data?.amount_paid?:0).toString()

        // Only an explicit false hides the fee, its title and its date. Null or true shows them.
        if(data.fee_visible==false) {
            textViewfee.visibility=View.GONE
            feeTitle.visibility=View.GONE
            textViewfee_date.visibility=View.GONE
        } else {
            // Resetting to VISIBLE is needed because a recycled row may have been hidden by an
            // earlier record with fee_visible false.
            textViewfee.visibility=View.VISIBLE
            feeTitle.visibility=View.VISIBLE
            textViewfee_date.visibility=View.VISIBLE
        }

    }

    /**
     * Left empty, so taps on these rows report nothing.
     */
    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {

    }

}
