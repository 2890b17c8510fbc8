/*
 * Builds one grid cell per entry of monthlyDates for a month-view attendance calendar. Each cell
 * shows the day number. Days outside currentDate's month and year get a lighter text colour. For
 * each cell, getView searches DataManager.learnerAttendanceList for a record on that day and shows
 * a present or absent icon, or hides the icon. The count, item and position overrides read
 * monthlyDates instead of the ArrayAdapter's own list, which the constructor never fills.
 */
package za.org.zalvatro.common.android

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import java.util.Calendar
import java.util.Date
import za.org.zalvatro.R
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.LearnerAttendance

class AttendanceCalendarGridViewAdapter(
        val monthlyDates: ArrayList<Date>,
        val currentDate: Calendar,
        var mInflater: LayoutInflater,
        val mcontext: Context
) : ArrayAdapter<Date>(mcontext, R.layout.single_cell_layout) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val mDate = monthlyDates[position]
        val dateCal = Calendar.getInstance()
        dateCal.time = mDate
        val dayValue = dateCal[Calendar.DAY_OF_MONTH]
        // Calendar.MONTH is zero-based, so adding 1 gives 1–12 for the comparison and for the date
        // text built below.
        val displayMonth = dateCal[Calendar.MONTH]+1
        val displayYear = dateCal[Calendar.YEAR]
        val currentMonth = currentDate[Calendar.MONTH]+1
        val currentYear = currentDate[Calendar.YEAR]

        // Cells are recycled, so every branch below sets the text colour, the text and the icon
        // visibility again. This keeps a reused cell from showing another day's state.
        val view = convertView ?: mInflater.inflate(R.layout.single_cell_layout, parent, false)

        if (displayMonth == currentMonth && displayYear == currentYear) {
            view.setBackgroundDrawable(mcontext.resources.getDrawable(R.drawable.light_background))
            view.findViewById<TextView>(R.id.calendar_date_id)?.setTextColor(mcontext.resources.getColor(android.R.color.black))
        } else {
            view.setBackgroundDrawable(mcontext.resources.getDrawable(R.drawable.light_background))
            view.findViewById<TextView>(R.id.calendar_date_id)?.setTextColor(mcontext.resources.getColor(R.color.calender_ligth_top_cell))
        }

        view.findViewById<TextView>(R.id.calendar_date_id)?.text = dayValue.toString()

        val attendanceList = DataManager.learnerAttendanceList
        // The cell date is rebuilt as year-month-day without zero padding, so month 3 and day 5
        // give "…-3-5". It is matched against each record by timeInMillis after both strings go
        // through toDate with the same pattern. If a day has duplicate records, the first one in
        // the list is used.
        val individualAttendance =
            attendanceList.firstOrNull { it.day_of_attendance.toDate("yyyy-MM-dd").timeInMillis == "$displayYear-$displayMonth-$dayValue".toDate("yyyy-MM-dd").timeInMillis }

        if(individualAttendance != null) {
            view.findViewById<ImageView>(R.id.right_or_wrong)?.visibility = View.VISIBLE
            if (individualAttendance.attended == true.toInt()) {
                view.findViewById<ImageView>(R.id.right_or_wrong)?.setImageDrawable(context.resources.getDrawable(R.drawable.attendance_present_icon))
            } else {
                view.findViewById<ImageView>(R.id.right_or_wrong)?.setImageDrawable(context.resources.getDrawable(R.drawable.attendance_absent_icon))
            }
        } else {
            // Days with no record hide the icon and release its space.
            view.findViewById<ImageView>(R.id.right_or_wrong)?.visibility = View.GONE
        }

        return view
    }

    /**
     * The count comes from monthlyDates, so the grid has exactly one cell per supplied date.
     */
    override fun getCount(): Int {
        return monthlyDates.size
    }

    override fun getPosition(item: Date?): Int {
        // List.indexOf returns -1 when the date is not in monthlyDates.
        return monthlyDates.indexOf(item)
    }

    override fun getItem(position: Int): Date? {
        return monthlyDates[position]
    }
}
