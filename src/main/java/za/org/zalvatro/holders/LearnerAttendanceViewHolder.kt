/*
 * Binds a learner's attendance row as a read-only checkbox holding the name and the attended
 * state, plus a side marker. The marker is a red absence count, a blue (T) for temporary learners,
 * or nothing. Checkbox clicks are forwarded with the row's adapter position.
 */
package za.org.zalvatro.holders

import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.toBoolean
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.models.LearnerAttendance

class LearnerAttendanceViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<LearnerAttendance> {
    private val checkView: CheckBox = itemView.findViewById(R.id.chk_learner)
    private val tvAbsences: TextView = itemView.findViewById(R.id.tv_absences)

    override fun bind(data: LearnerAttendance) {

        checkView.text = data.learnerName
        checkView.isChecked = data.attended.toBoolean()
        // Disabled so the tick only reflects data.attended and cannot be toggled from the row.
        checkView.isEnabled = false

        // Absences take precedence over the temporary flag: a learner with 2 absences shows (2) in
        // red even when temporary.
        if (data.absences > 0){
            tvAbsences.visibility = View.VISIBLE
            var absences = data.absences.toString()
            tvAbsences.text = "($absences)"
            tvAbsences.setTextColor(Color.RED)
            checkView.setTextColor(Color.BLACK)
        }
        else if (data.temporary == true.toInt()){
            tvAbsences.visibility = View.VISIBLE
            tvAbsences.text = "(T)"
            tvAbsences.setTextColor(Color.parseColor("#01afec"))
            checkView.setTextColor(Color.parseColor("#01afec"))
        }
        else{
            // Every branch sets visibility and both text colours, because a recycled holder may
            // still carry red or blue from an earlier row.
            tvAbsences.visibility = View.GONE
            tvAbsences.setTextColor(Color.BLACK)
            checkView.setTextColor(Color.BLACK)
        }

    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        checkView.setOnClickListener {
            it -> itemClickListener.onItemClick(adapterPosition, it)
        }
    }
}
