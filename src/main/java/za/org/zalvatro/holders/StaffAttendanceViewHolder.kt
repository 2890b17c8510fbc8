/*
 * Binds one staff attendance record to a checkbox row: the full name, a checked state, a highlight
 * for temporary staff, and an absences and reason pair shown in only one past-attendance case.
 * Clicks on the checkbox or the reason text go to the same listener, and the clicked view is
 * passed so the handler can tell them apart.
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
import za.org.zalvatro.data.models.StaffAttendance

class StaffAttendanceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<StaffAttendance> {

    private val checkView: CheckBox = itemView.findViewById(R.id.chk_staff)
    private val tvAbsences: TextView = itemView.findViewById(R.id.tv_absences)
    private val tvReason: TextView = itemView.findViewById(R.id.tvReason)
    /**
     * Captured at construction so a reused row can be reset to the layout's colours after a
     * temporary-staff row has tinted it.
     */
    private val defaultTextColors = checkView.textColors

    override fun bind(data: StaffAttendance) {
        checkView.text = "${data.staff_first_name} ${data.staff_last_name}"
        // A null attended value leaves the box checked.
        checkView.isChecked = data.attended?.toBoolean() ?: true

        // Both branches set the colour because holders are reused, and without the else branch a
        // blue tint would carry over to later rows.
        if (data.is_temporary == true.toInt()) {
            checkView.text = "${checkView.text} (T)"
            checkView.setTextColor(Color.parseColor("#01afec"))
        } else {
            checkView.setTextColor(defaultTextColors)
        }

        val attendedPast = data.attended_past

        // The extra views show only when attended_past is non-null and equals false.toInt(), and
        // null or any other value hides them.
        if (attendedPast == null || attendedPast != false.toInt()) {
            tvAbsences.visibility = View.GONE
            tvReason.visibility = View.GONE
        } else {
            tvAbsences.visibility = View.VISIBLE
            tvReason.visibility = View.VISIBLE
        }
    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        checkView.setOnClickListener { itemClickListener.onItemClick(adapterPosition, it) }
        tvReason.setOnClickListener { itemClickListener.onItemClick(adapterPosition, it) }
    }
}
