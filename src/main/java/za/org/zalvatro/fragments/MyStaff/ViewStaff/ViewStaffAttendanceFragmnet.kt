/*
 * Shows one staff member's attendance as a month calendar with present and absent totals, and lets
 * the user step between months. databind narrows the shared attendance list in DataManager.Factory
 * to the current staff member, fills the title and totals, builds a 42-day grid and hands it to
 * the adapter. The month buttons move the calendar field, work out the first and last day of the
 * new month and pass them to fetchAttendance. Its callback replaces the shared list and calls
 * databind again, so calendar is the single state behind both the title and the highlighted month.
 */
package za.org.zalvatro.fragments.MyStaff.ViewStaff

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.CalendarGridView
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.StaffAttendance
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class ViewStaffAttendanceFragmnet : Fragment(), View.OnClickListener {
    /**
     * Holds only the current staff member's records that have a non-empty day_of_attendance, and
     * is reassigned on every databind.
     */
    var StaffAttendanceRecord: List<StaffAttendance> = ArrayList()
    /**
     * The month on display. Only the month buttons change it, and the adapter reads the same
     * instance.
     */
    private val calendar = Calendar.getInstance(Locale.ENGLISH)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.my_staff_attendance_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // databind uses requireView, so it cannot run before the view exists; this is its earliest
        // call.
        databind()
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.previous_month).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.next_month).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when {
            v?.id == za.org.zalvatro.giraffe.R.id.btnBack -> {
                activity?.onBackPressed()
            }
            v?.id == za.org.zalvatro.giraffe.R.id.previous_month -> {
                // The calendar field moves before the fetch so that the databind in the callback
                // draws the new month. Setting day 1, adding a month and subtracting a day gives
                // the last day, e.g. the 1st of month 2 becomes the 1st of month 3, then day 29 of
                // month 2 in a leap year.
                calendar.add(Calendar.MONTH, -1)
                val dateToUse = calendar.clone() as Calendar
                dateToUse.set(Calendar.DAY_OF_MONTH, 1)
                val fromDate =
                    "${dateToUse.get(Calendar.YEAR)}-${dateToUse.get(Calendar.MONTH) + 1}-${1}"
                dateToUse.add(Calendar.MONTH, 1)
                dateToUse.add(Calendar.DAY_OF_MONTH, -1)
                val toDate =
                    "${dateToUse.get(Calendar.YEAR)}-${dateToUse.get(Calendar.MONTH) + 1}-${dateToUse.get(
                        Calendar.DAY_OF_MONTH
                    )}"

                // Both strings are built unpadded, such as year-2-1, and go through
                // Utils.formatAppDate before the request.
                fetchAttendance(Utils.formatAppDate(fromDate), Utils.formatAppDate(toDate))
            }
            // Same steps as the previous-month branch, with a step of +1.
            v?.id == za.org.zalvatro.giraffe.R.id.next_month -> {
                calendar.add(Calendar.MONTH, 1)
                val dateToUse = calendar.clone() as Calendar
                dateToUse.set(Calendar.DAY_OF_MONTH, 1)
                val fromDate =
                    "${dateToUse.get(Calendar.YEAR)}-${dateToUse.get(Calendar.MONTH) + 1}-${1}"
                dateToUse.add(Calendar.MONTH, 1)
                dateToUse.add(Calendar.DAY_OF_MONTH, -1)
                val toDate =
                    "${dateToUse.get(Calendar.YEAR)}-${dateToUse.get(Calendar.MONTH) + 1}-${dateToUse.get(
                        Calendar.DAY_OF_MONTH
                    )}"

                fetchAttendance(Utils.formatAppDate(fromDate), Utils.formatAppDate(toDate))
            }
        }
    }

    private fun databind() {
        // Records without day_of_attendance are dropped here because the adapter parses that field
        // for every record it checks.
        StaffAttendanceRecord =
            DataManager.Factory.staffAttendanceList.filter { it.staffId == DataManager.Factory.staffInstance.id && it.day_of_attendance.isNullOrEmpty().not() }

        requireView().findViewById<TextView>(R.id.tv_attendance).text =
            getString(
                R.string.attendance_record_of,
                DataManager.Factory.staffInstance.first_name + " " + DataManager.Factory.staffInstance.last_name
            )

        val formatter = SimpleDateFormat("MMMM yyyy", Locale.ENGLISH)
        requireView().findViewById<TextView>(R.id.display_current_date).text = formatter.format(calendar.time)

        // Counts cover every record kept by the filter above, not only the days of the displayed
        // month.
        var totalPresents = StaffAttendanceRecord.filter { it.attended == true.toInt() }.size
        // Zero shows "-" and other counts are padded to two digits, so 7 shows "07" and 12 stays
        // "12".
        requireView().findViewById<TextView>(R.id.tv_total_presents).text = if (totalPresents == 0) "-" else totalPresents.toString().padStart(2, '0')

        var totalAbsents = StaffAttendanceRecord.filter { it.attended == false.toInt() }.size
        requireView().findViewById<TextView>(R.id.tv_total_absents).text = if (totalAbsents == 0) "-" else totalAbsents.toString().padStart(2, '0')

        val monthlyDates = ArrayList<Date>()

        val tempCal = calendar.clone() as Calendar
        tempCal[Calendar.DAY_OF_MONTH] = 1

        // DAY_OF_WEEK is 1 for Sunday, so stepping back DAY_OF_WEEK minus one days lands on the
        // Sunday on or before the 1st. For example, a 1st on day 4 moves back 3 days.
        tempCal.add(Calendar.DAY_OF_MONTH, -(tempCal[Calendar.DAY_OF_WEEK] - 1))
        // Six weeks of cells, starting on the first day of the week holding the 1st
        while (monthlyDates.size < 42) {
            monthlyDates.add(tempCal.time)
            tempCal.add(Calendar.DAY_OF_MONTH, 1)
        }

        // activity!! on the next line throws if the fragment is no longer attached.
        val inflator = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The adapter receives the calendar field itself rather than a clone, so later month steps
        // change what it treats as the current month.
        val adapter = StaffAttendanceCalendarGridViewAdapter(monthlyDates, calendar, inflator, activity!!, StaffAttendanceRecord)
        requireView().findViewById<CalendarGridView>(R.id.calendar_grid).adapter = adapter
    }

    private fun fetchAttendance(fromDate: String, toDate: String) {
        // The request is made for the whole school id, and the callback overwrites the shared
        // list; databind's staff filter then narrows it again.
        DataFacade(activity).also { facade ->
            facade.staffRepository.also { repository ->
                repository.getStaffAttendance(DataManager.Factory.schoolInstance.id!!, fromDate, toDate) { response ->
                    DataManager.Factory.staffAttendanceList = response.filter { it.attended != null }.toMutableList()

                    DataManager.Factory.staffAttendanceList.filter { it.attended == null }.forEach {
                        it.attended = false.toInt()
                    }

                    DataManager.Factory.staffAttendanceList.filter {
                        it.day_of_attendance.toDate("yyyy-MM-dd").timeInMillis >= fromDate.toDate().timeInMillis &&
                                it.day_of_attendance.toDate("yyyy-MM-dd").timeInMillis <= toDate.toDate().timeInMillis
                    }

                    // Sorts by lower-cased first name, and the !! throws if any record lacks
                    // staff_first_name.
                    DataManager.Factory.staffAttendanceList = DataManager.Factory.staffAttendanceList.sortedBy {  it.staff_first_name!!.lowercase(Locale.getDefault()) }.toMutableList()

                    databind()
                }
            }
        }
    }
}
