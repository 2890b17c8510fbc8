/*
 * Shows a month calendar capped at today and marks the days that the staff attendance summary
 * returns, then opens a picked day's attendance read-only. On view creation the current month's
 * summary is fetched, and changing month fetches it again. Picking a day fills
 * DataManager.staffAttendanceList and loads EditAttendanceFragment with edit_mode false. The
 * calendar field carries the shown or picked date between the listeners and getAttendanceSummary.
 * Repository calls run on new threads, and view changes are posted back with runOnUiThread.
 */
package za.org.zalvatro.fragments.MyStaff.RecordStaffAttendance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.CalendarDayDisableAllDecorator
import za.org.zalvatro.common.android.CalendarDayEnabledDecorator
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.StaffAttendanceSummary
import java.util.Calendar
import java.util.Locale
import kotlin.concurrent.thread

class ViewAttendanceFragment: Fragment(), View.OnClickListener {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.my_staff_attendance4, container, false)
    }
    /**
     * Starts at the current date and is overwritten by both calendar listeners;
     * getAttendanceSummary reads only its year and month.
     */
    private val calendar: Calendar = Calendar.getInstance(Locale.ENGLISH)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The maximum date and note text are set before the first summary fetch decorates the
        // calendar.
        databind()
        getAttendanceSummary()
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        setOnItemSelectedListeners()
    }

    override fun onClick(v: View?) {
        when (v?.id){
            R.id.btnBack -> activity?.onBackPressed()
        }
    }
    private fun setOnItemSelectedListeners(){
        // The calendar view's months run 0 to 11 like java.util.Calendar's, so one is added only
        // when formatting.
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).setOnMonthChangedListener { _, date ->
            calendar[date.year, date.month] = date.day
            getAttendanceSummary()
        }
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).setOnDateChangedListener { _, date, _ ->
            calendar[date.year, date.month] = date.day
            // Worked example: picking 5 March 2024 gives date.month 2, so the string is "2024-3-5"
            // before formatAppDate; parts are not zero-padded.
            val pickedDate = Utils.formatAppDate("${calendar[Calendar.YEAR]}-${calendar[Calendar.MONTH] + 1}-${calendar[Calendar.DATE]}")
            requireView().findViewById<TextView>(R.id.tv_attendancenote).text = getString(
                R.string.you_are_about_to_take_attendance_for_today, pickedDate)
            fetchAttendance(pickedDate)
        }
    }
    private fun databind(){
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).state()
            .edit()
            .setMaximumDate(CalendarDay.today())
            .commit()
        requireView().findViewById<TextView>(R.id.tv_attendancenote).setText(R.string.select_date_for_staff_attendance)
        val tvAttendancestart = requireView().findViewById<TextView>(R.id.tv_attendancestart)
        tvAttendancestart.visibility = View.GONE
    }
    private fun getAttendanceSummary(){
        // Cloned so the month arithmetic below leaves the shared calendar field on the user's
        // date.
        val startCal = this.calendar.clone() as Calendar
        startCal[Calendar.DAY_OF_MONTH] =  1
        val startDate = Utils.formatAppDate("${startCal[Calendar.YEAR]}-${startCal[Calendar.MONTH]+1}-1")
        //end date
        startCal.add(Calendar.MONTH, 1)//move to next month
        // Example: for February 2024 the start is "2024-2-1"; adding a month gives 1 March, and
        // stepping back a day gives 29 February, so the end is "2024-2-29". Leap years and 30-day
        // months come out right without a lookup.
        startCal.add(Calendar.DAY_OF_MONTH, -1)//last day of the selected month
        val endDate = Utils.formatAppDate("${startCal[Calendar.YEAR]}-${startCal[Calendar.MONTH]+1}-${startCal[Calendar.DAY_OF_MONTH]}")
        fetchAttendanceSummary(startDate,endDate)
    }
    private fun fetchAttendanceSummary(fromDate:String, toDate:String) {
        val currentSchool = DataManager.schoolInstance
        // Throws if the school has no id, before any loader is shown.
        val schoolID = currentSchool.id!!
        val dialog = activity?.let { showloader(it) }
        thread {
            val facade = DataFacade(this.activity)
            facade.staffRepository.getStaffAttendanceSummary(
                schoolID, fromDate, toDate
            ) { array ->
                val blockedCals = array.map { item: StaffAttendanceSummary ->
                    val startCal = item.day_of_attendance.toDate("yyyy-MM-dd")
                    // The java.util.Calendar month is passed unchanged, matching the 0 to 11
                    // months the calendar view uses.
                    CalendarDay.from(
                        startCal[Calendar.YEAR], startCal[Calendar.MONTH], startCal[Calendar.DAY_OF_MONTH]
                    )
                }
                activity?.runOnUiThread{
                    // Clears the previous month's decorators so they do not pile up on each month
                    // change.
                    requireView().findViewById<MaterialCalendarView>(R.id.calendarView).removeDecorators()
                    requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
                        .addDecorator(CalendarDayDisableAllDecorator())
                    // With no summary days, only the disable-all decorator stays on the calendar.
                    if (blockedCals.isNotEmpty()) {
                        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).addDecorator(
                            CalendarDayEnabledDecorator(blockedCals)
                        )
                    }
                }
            }
            dialog?.dismiss()
        }
    }
    private fun fetchAttendance(attendanceDate: String){
        val currentSchool = DataManager.schoolInstance
        val schoolID = currentSchool.id!!
        val dialog = activity?.let { showloader(it) }
        thread {
        val facade = DataFacade(this.activity)
        facade.staffRepository.getStaffAttendance(
            schoolID, attendanceDate, attendanceDate
        ) { staffAtt ->
            DataManager.staffAttendanceList = staffAtt.filter {
                it.attended != null
            }.toMutableList()
            // Rows with no attended value are added only for active staff whose started_on is on
            // or before the picked date.
            DataManager.staffAttendanceList.addAll(staffAtt.filter {
                it.attended == null &&
                        it.is_active == true.toInt() &&
                        it.started_on.toDate("yyyy-MM-dd").timeInMillis <= attendanceDate.toDate().timeInMillis
            })
            DataManager.staffAttendanceList.filter {
                it.attended == null
            }.forEach {
                // Each row still without a value is given false.toInt(), so every row in the list
                // has an attended value.
                it.attended = false.toInt()
            }
            // Sorting by lowercased first name orders staff regardless of case and replaces the
            // list order built above.
            DataManager.staffAttendanceList = DataManager.staffAttendanceList.sortedBy {
                it.staff_first_name.lowercase(Locale.getDefault())
            }.toMutableList()

            val fragment = EditAttendanceFragment()
            val bundle = Bundle()
            bundle.putString("attendance_date",attendanceDate)
            bundle.putString("heading_label", "View Staff Attendance")
            // Passes the date and heading and opens the list in view-only mode.
            bundle.putBoolean("edit_mode", false)
            fragment.arguments = bundle
            // Navigation is posted to the UI thread because this callback runs inside the worker
            // thread started above.
            activity?.runOnUiThread { HomeScreen.homeScreen?.loadPage(fragment) }
        }
        dialog?.dismiss()
        }
    }
}
