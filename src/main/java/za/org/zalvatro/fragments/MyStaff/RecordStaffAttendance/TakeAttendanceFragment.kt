/*
 * Lets a user pick a day on a month calendar to take staff attendance. A shared Calendar field
 * holds the date being viewed. On start and on every month change, the month's attendance summary
 * is fetched on a background thread and its days are decorated on the calendar. Picking a day
 * updates the note text, loads the staff, keeps those eligible on that day, builds default
 * attendance entries in DataManager and opens EditAttendanceFragment in edit mode. The view must
 * exist before databind and the listeners run, since each looks its views up through requireView.
 */
package za.org.zalvatro.fragments.MyStaff.RecordStaffAttendance

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView

import java.util.Calendar
import java.util.Locale

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.CalendarDayDisabledDecorator
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.StaffAttendance

class TakeAttendanceFragment : Fragment(), View.OnClickListener {
    /**
     * Holds the date the calendar is showing or has selected; it starts at the current time and
     * both calendar listeners change it in place.
     */
    private val calendar: Calendar = Calendar.getInstance(Locale.ENGLISH)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.my_staff_attendance4, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs only once the view exists, because databind and the summary fetch look up views
        // through requireView; the first summary covers the current month.
        databind()
        getAttendanceSummary()
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        setOnItemSelectedListeners()
    }

    override fun onClick(v: View?) {
        if (v != null && v.id == za.org.zalvatro.giraffe.R.id.btnBack) {
            activity?.onBackPressed()
        }
    }

    private fun setOnItemSelectedListeners() {
        // CalendarDay months run 0-11 like Calendar.MONTH, hence the +1 only when formatting.
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).setOnMonthChangedListener { widget, date ->
            calendar.set(date.year, date.month, date.day)
            // Refetches the summary for the newly shown month, since getAttendanceSummary reads
            // its month from the shared calendar that was just set.
            getAttendanceSummary()
        }

        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).setOnDateChangedListener { widget, date, selected ->
            calendar.set(date.year, date.month, date.day)
            // The month and day are written without zero padding, so a March pick gives a string
            // like year-3-day; formatAppDate turns it into the display form, which is also what
            // fetchAttendance receives.
            val selectedDate = Utils.formatAppDate("${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.MONTH) + 1}-${calendar.get(Calendar.DAY_OF_MONTH)}")
            (requireView().findViewById(R.id.tv_attendancenote) as TextView).text = getString(
                R.string.you_are_about_to_take_attendance_for_today,
                selectedDate
            )
            fetchAttendance(selectedDate)
        }
    }

    private fun databind() {
        val todayDate = Utils.formatAppDate("${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.MONTH) + 1}-${calendar.get(Calendar.DAY_OF_MONTH)}")
        (requireView().findViewById(R.id.tv_attendancenote) as TextView).text = getString(
            R.string.you_are_about_to_take_attendance_for_today,
            todayDate
        )
        // Caps selection at today, so only past and current days can be picked.
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).state().edit()
            .setMaximumDate(CalendarDay.today()).commit()
    }

    private fun getAttendanceSummary() {
        // Works on a copy so the shared calendar keeps the selected day; moving to the 1st, adding
        // a month and subtracting a day gives the month's last day, for example 29 for February in
        // a leap year or 30 for April.
        val calFrom = calendar.clone() as Calendar
        calFrom.set(Calendar.DAY_OF_MONTH, 1)
        val fromDate = Utils.formatAppDate("${calFrom.get(Calendar.YEAR)}-${calFrom.get(Calendar.MONTH) + 1}-1")
        calFrom.add(Calendar.MONTH, 1)
        calFrom.add(Calendar.DATE, -1)
        val toDate = Utils.formatAppDate("${calFrom.get(Calendar.YEAR)}-${calFrom.get(Calendar.MONTH) + 1}-${calFrom.get(Calendar.DAY_OF_MONTH)}")
        fetchAttendanceSummary(fromDate, toDate)
    }

    private fun fetchAttendanceSummary(fromDate: String, toDate: String) {
        // The !! throws before any loader is shown if no school id is set.
        val schoolId = DataManager.schoolInstance.id!!
        val loader: Dialog? = activity?.let { showloader(it) }

        // A priority of 0 leaves the thread at its default priority, because Kotlin's thread
        // function applies only positive values.
        thread(start = true, isDaemon = false, contextClassLoader = null, name = null, priority = 0) {
            val dataFacade = DataFacade(activity)
            dataFacade.staffRepository.getStaffAttendanceSummary(schoolId, fromDate, toDate) { attendanceSummary ->
                val eventDays = attendanceSummary.map { summary ->
                    val parsedDate = summary.day_of_attendance.toDate("yyyy-MM-dd")
                    // Summary days come back as yyyy-MM-dd and are turned into CalendarDay with
                    // its 0-based month, the same as Calendar.MONTH.
                    CalendarDay.from(parsedDate.get(Calendar.YEAR), parsedDate.get(Calendar.MONTH), parsedDate.get(Calendar.DAY_OF_MONTH))
                }

                activity?.runOnUiThread {
                    // Clearing first keeps decorators from earlier months from stacking up.
                    requireView().findViewById<MaterialCalendarView>(R.id.calendarView).removeDecorators()
                    // An empty summary leaves the calendar with no decorator at all.
                    if (eventDays.isNotEmpty()) {
                        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).addDecorator(
                            CalendarDayDisabledDecorator(eventDays)
                        )
                    }
                }
            }
            loader?.dismiss()
        }
    }

    private fun fetchAttendance(attendanceDate: String) {
        val schoolId = DataManager.schoolInstance.id!!
        val loader: Dialog? = activity?.let { showloader(it) }

        thread(start = true, isDaemon = false, contextClassLoader = null, name = null, priority = 0) {
            val dataFacade = DataFacade(activity)
            dataFacade.staffRepository.findStaffs(schoolId) { staffList ->
                val filteredStaff = staffList.filter {
                    // Keeps staff whose flags equal the toInt form of true for active and of false
                    // for temporary, and whose start date falls on or before the chosen day;
                    // anyone starting later is left out.
                    it.is_active == true.toInt() &&
                            it.is_temporary == false.toInt() &&
                            it.started_on.toDate("yyyy-MM-dd").timeInMillis <= attendanceDate.toDate().timeInMillis
                }

                // The result replaces the shared DataManager list instead of being passed in the
                // arguments bundle.
                DataManager.staffAttendanceList = filteredStaff.map {
                    StaffAttendance(it.id!!,
                        it.first_name,
                        it.last_name,
                        Utils.formatSysDate(attendanceDate),
                        is_temporary = it.is_temporary)
                }.sortedBy {
                    // Sorts by first name without regard to case; a null first name throws here.
                    it.staff_first_name!!.lowercase(Locale.getDefault())
                }.toMutableList()

                // mark all staff attended by default
                DataManager.staffAttendanceList.filter {
                    (it.attended == null)
                }.forEach {
                    it.attended = true.toInt()
                }

                // With no eligible staff a toast is shown and no screen opens.
                if (DataManager.staffAttendanceList.isEmpty()) {
                    activity?.runOnUiThread {
                        Toast.makeText(activity, "No staff record found", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    val newFragment: Fragment = EditAttendanceFragment()
                    val args = Bundle()
                    // Passes the display-formatted string from formatAppDate, the same value each
                    // entry converts with formatSysDate.
                    args.putString("attendance_date", attendanceDate)
                    args.putString("heading_label", "Take Staff Attendance")
                    args.putBoolean("edit_mode", true)
                    newFragment.arguments = args

                    // Navigation goes through the static homeScreen reference; if it is null,
                    // nothing opens.
                    HomeScreen.homeScreen?.loadPage(newFragment)
                }
            }
            loader?.dismiss()
        }
    }
}
