/*
 * Holder for a footer row in the staff attendance list. It binds no data and takes no clicks, so
 * the row shows only what its layout defines.
 */
package za.org.zalvatro.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.StaffAttendance

class StaffAttendanceViewHolderFooter(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<StaffAttendance> {

    override fun bind(data: StaffAttendance) {
    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
    }
}
