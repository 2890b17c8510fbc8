/*
 * Footer row for the attendance list that shows only its inflated layout; it binds no learner data
 * and ignores click listeners, so both Binder methods do nothing.
 */
package za.org.zalvatro.holders

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.LearnerAttendance

class LearnerAttendanceViewHolderFooter(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<LearnerAttendance>  {
    override fun bind(data: LearnerAttendance) {

    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
    }
}
