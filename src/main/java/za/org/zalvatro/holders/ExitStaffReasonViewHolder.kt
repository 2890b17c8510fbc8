/*
 * Shows one exit reason as a checkbox row and passes checkbox taps, with the holder's adapter
 * position, to the adapter's listener.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.Reason

class ExitStaffReasonViewHolder(itemView : View)
    : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<Reason>
{

    private val checkView: CheckBox = itemView.findViewById(R.id.chk_reason)

    override fun bind(data: Reason)
    {
        checkView.text = "${data.reason}"
        // Every bind resets the box to unchecked, so a recycled row never shows a tick carried
        // over from another reason.
        checkView.isChecked = false
    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener)
    {
        this.checkView.setOnClickListener{ itemClickListener.onItemClick(adapterPosition, it)}
    }
}
