/*
 * Shows one principal's name and phone number in a list row. Taps on the name go to the item click
 * listener with the row's adapter position.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.PrincipalDetails

class PrincipalListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<PrincipalDetails> {

    private val tvPrincipalName: TextView

    private val tvPrincipalNumber: TextView

    init {
        tvPrincipalName = itemView.findViewById(R.id.tv_pricipal_name)
        tvPrincipalNumber = itemView.findViewById(R.id.tv_pricipal_number)

    }


    override fun bind(data: PrincipalDetails) {
        // A trailing space is always appended to the name.
        tvPrincipalName.text = data.name+" "
        // Calling toString on a null phone_number gives the text "null", not empty text.
        tvPrincipalNumber.text =  data?.phone_number.toString()

    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {

        // Only the name view reports taps.
        tvPrincipalName.setOnClickListener { itemClickListener.onItemClick(adapterPosition, it)}

    }

}
