/*
 * Draws one calendar cell per date and marks each day that has a staff attendance record with a
 * present or absent icon. getView takes the date at the given position and styles the cell by
 * whether it falls in the month and year of currentDate. It then writes the day number and looks
 * for a record on the same calendar day to choose the icon. getCount, getItem and getPosition read
 * monthlyDates rather than the ArrayAdapter's own item list.
 */
package za.org.zalvatro.fragments.MyStaff.ViewStaff

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import za.org.zalvatro.R
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.models.StaffAttendance
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * monthlyDates supplies the cells by position, while only the month and year of currentDate are
 * read.
 */
class StaffAttendanceCalendarGridViewAdapter(
    val monthlyDates: ArrayList<Date>,
    val currentDate: Calendar,
    var mInflater: LayoutInflater,
    val mcontext: Context,
    var StaffAttendanceRecord: List<StaffAttendance>,
) : ArrayAdapter<Date>(mcontext, R.layout.single_cell_layout) {
    /**
     * Calendar months are zero-based, so both the cell month and the current month get +1 before
     * they are compared. For example, a cell in month index 2 shown while currentDate is at index
     * 3 gives 3 against 4, so it takes the lighter text colour.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val mDate = monthlyDates[position]
        val dateCal = Calendar.getInstance()
        dateCal.time = mDate
        val dayValue = dateCal[Calendar.DAY_OF_MONTH]
        val displayMonth = dateCal[Calendar.MONTH] + 1
        val displayYear = dateCal[Calendar.YEAR]
        val currentMonth = currentDate[Calendar.MONTH] + 1
        val currentYear = currentDate[Calendar.YEAR]
        // A recycled cell is reused when the grid passes one in; otherwise a new one is inflated
        // without attaching it to parent.
        var view = view
        if (view == null) {
            view = mInflater.inflate(R.layout.single_cell_layout, parent, false)
        }


        // Both branches set the same background, so only the date text colour tells in-month days
        // apart.
        if (displayMonth == currentMonth && displayYear == currentYear) {
            //available date
            view!!.setBackgroundDrawable(mcontext.resources.getDrawable(R.drawable.light_background))
            view.let {
                val calDate = it.findViewById<View>(R.id.calendar_date_id) as TextView?
                if (calDate != null) {
                    calDate.setTextColor(mcontext.resources.getColor(android.R.color.black))
                }
            }

        } else {
            //Not a date of current month
            view!!.setBackgroundDrawable(mcontext.resources.getDrawable(R.drawable.light_background))
            view.let {
                val calDate = it.findViewById<View>(R.id.calendar_date_id) as TextView?
                if (calDate != null) {
                    calDate.setTextColor(mcontext.resources.getColor(R.color.calender_ligth_top_cell))
                }
            }

        }

        val cellNumber = view!!.findViewById<View>(R.id.calendar_date_id) as TextView?
        if (cellNumber != null) {
            cellNumber.text = dayValue.toString()
        }

        // Both sides are parsed with the same pattern and compared in millis. The cell string has
        // unpadded month and day, so a match depends on toDate accepting that form. If several
        // records share a day, find returns the first one.
        val matchedAttendance =
            this.StaffAttendanceRecord.find { it.day_of_attendance.toDate("yyyy-MM-dd").timeInMillis == "$displayYear-$displayMonth-$dayValue".toDate("yyyy-MM-dd").timeInMillis }
        if (matchedAttendance != null) {
            val absentStatusImage = view.findViewById<ImageView>(R.id.right_or_wrong)

            // Visibility is set in both branches because cells are recycled; without the GONE
            // branch a reused cell would keep an earlier day's icon.
            absentStatusImage?.visibility = View.VISIBLE

            // attended is held as an int, so it is checked against the int form of true, and any
            // other value shows the absent icon.
            if (matchedAttendance.attended == true.toInt())
                absentStatusImage?.setImageDrawable(context.resources.getDrawable(R.drawable.attendance_present_icon))
            else
                absentStatusImage?.setImageDrawable(context.resources.getDrawable(R.drawable.attendance_absent_icon))
        } else {
            view.findViewById<ImageView>(R.id.right_or_wrong)?.visibility = View.GONE
        }
        return view
    }

    /**
     * The grid shows one cell for each entry in monthlyDates, which is 42 when built by
     * ViewStaffAttendanceFragmnet.
     */
    override fun getCount(): Int {
        return monthlyDates.size
    }

    override fun getItem(position: Int): Date? {
        return monthlyDates[position]
    }

    override fun getPosition(item: Date?): Int {
        return monthlyDates.indexOf(item)
    }

}
