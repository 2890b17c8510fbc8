/*
 * Shows a staff member's first and last name, joined by one space, in a single text view, and
 * passes taps on that text to the adapter's listener with the holder's current position.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.giraffe.R

class StaffListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<Staff> {
    private val tvStaffName: TextView = itemView.findViewById(R.id.tv_staff_name)

    override fun bind(data: Staff) {
        tvStaffName.text = "${data.first_name} ${data.last_name}"
    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        // Only the name text takes clicks.
        tvStaffName.setOnClickListener { itemClickListener.onItemClick(adapterPosition, it) }
    }
}
