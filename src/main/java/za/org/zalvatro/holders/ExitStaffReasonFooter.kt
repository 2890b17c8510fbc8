/*
 * Holds a footer row for the exit-staff reason list; it binds no data and attaches no click
 * handling, so its layout shows exactly as inflated.
 */
package za.org.zalvatro.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.Reason

class ExitStaffReasonFooter(itemView : View)
    : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<Reason> {


    override fun bind(data: Reason) {

    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener)
    {
    }
}
