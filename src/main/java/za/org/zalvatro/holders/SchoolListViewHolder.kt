/*
 * Binds a School to a single row showing its name, and reports taps anywhere on the row to the
 * adapter's listener.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.School
import za.org.zalvatro.giraffe.R

class SchoolListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<School> {
    private val tvSchoolName: TextView = itemView.findViewById(R.id.tv_schoolname)

    /**
     * No other School field is read, so schools with equal names produce identical rows.
     */
    override fun bind(data: School) {
        tvSchoolName.text = data.name
    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        // The whole row takes clicks. adapterPosition is read at click time.
        itemView.setOnClickListener { itemClickListener.onItemClick(adapterPosition, it) }
    }
}
