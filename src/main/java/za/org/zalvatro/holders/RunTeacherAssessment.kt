/*
 * Shows one staff member's full name in a list row. Taps on that name go to the item click
 * listener with the row's adapter position.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.giraffe.R

class RunTeacherAssessment(itemView: View) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<Staff> {

    private val tvTeacherName: TextView = itemView.findViewById(R.id.tvTeacherName)

    override fun bind(data: Staff) {

        // A null first or last name appears as "null" inside the joined text, because string
        // concatenation prints null that way.
        tvTeacherName?.text = data?.first_name + " " + data?.last_name
    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        tvTeacherName.setOnClickListener { itemClickListener.onItemClick(adapterPosition, it) }

    }

}
