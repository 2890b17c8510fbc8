/*
 * Lets the user pick a class and browse a month calendar on which only days with recorded
 * attendance are enabled, then opens the attendance for a tapped day. Choosing a class stores it
 * in DataManager.Factory and loads the month's attendance summary. Changing month reloads that
 * summary. Tapping a day loads that day's attendance, then the school's learners, merges the two
 * into DataManager.Factory.learnerAttendanceList and hands over to EditAttendanceFragment. The
 * shared `calendar` field carries the year, month and day between listeners. Each repository call
 * runs on its own thread and posts its UI work back with runOnUiThread.
 */
package za.org.zalvatro.fragments.MyLearners.RecordAttendance

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener

import java.util.Calendar
import java.util.Locale

import kotlin.concurrent.thread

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
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.LearnerAttendance
import za.org.zalvatro.data.models.LearnerAttendanceSummary

class ViewAttendanceFragment : Fragment() {
    /**
     * Holds the last year, month and day taken from a month change or a date tap. It starts at the
     * current date, so the first class selection loads the summary for the current month.
     */
    private val calendar = Calendar.getInstance(Locale.ENGLISH)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.view_attendance,
            container, false
        )
    }

    /**
     * The calendar is limited and the spinner given its adapter before the listeners are attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        databind()
        fetchClasses()
        setOnItemSelectedListeners()
    }

    private fun setOnItemSelectedListeners() {
        requireView().findViewById<Spinner>(R.id.spinner_class)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?, view: View?, position: Int, id: Long
            ) {
                // Position 0 is the placeholder entry that fetchClasses inserts, so choosing it
                // clears the stored class instead of loading data.
                if (position == 0) {
                    DataManager.Factory.resetInstance(ClassInfo::class.java)
                } else {
                    // The fetch methods read the class id from here, so it must be stored before
                    // getAttendanceSummary runs. Clearing the selection stops a day picked for the
                    // previous class from staying highlighted.
                    DataManager.Factory.classInfoInstance = adapterView?.selectedItem as ClassInfo
                    requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
                        .clearSelection()
                    getAttendanceSummary()
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }

        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
            .setOnMonthChangedListener(object : OnMonthChangedListener {
                override fun onMonthChanged(
                    widget: MaterialCalendarView, calDay: CalendarDay
                ) {
                    // Without a real class chosen there is no class id to fetch for, so month
                    // changes are ignored until one is picked.
                    if (requireView().findViewById<Spinner>(R.id.spinner_class).selectedItemPosition > 0) {
                        // CalendarDay months start at 0 like Calendar months, so they are used
                        // as they are, here and when building CalendarDay values from fetched
                        // dates.
                        calendar[calDay.year, calDay.month] = calDay.day
                        // Only the year and month of `calendar` matter to the summary; the day is
                        // replaced with 1 there.
                        getAttendanceSummary()
                    }
                }
            })


        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
            .setOnDateChangedListener(object : OnDateSelectedListener {
                override fun onDateSelected(
                    widget: MaterialCalendarView, calDay: CalendarDay, selected: Boolean
                ) {
                    if (requireView().findViewById<Spinner>(R.id.spinner_class).selectedItemPosition > 0) {
                        // Builds an unpadded year-month-day string; for example, month index 2 and
                        // day 7 give "year-3-7" before Utils.formatAppDate converts it.
                        calendar[calDay.year, calDay.month] = calDay.day
                        val attendanceDate =
                            Utils.formatAppDate(
                                calendar[Calendar.YEAR].toString() + "-" + (calendar[Calendar.MONTH] + 1) + "-" + calendar[Calendar.DAY_OF_MONTH]
                            )
                        fetchAttendance(attendanceDate)
                    } else {
                        // The calendar still allows taps without a class, so the user is told why
                        // nothing loads.
                        Toast.makeText(
                            activity, "Please select a class to proceed", Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
    }

    /**
     * Future days cannot be selected because the maximum date is set to today.
     */
    private fun databind() {
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).state()
            .edit()
            .setMaximumDate(CalendarDay.today())
            .commit()
    }

    /**
     * Works on a clone so the shared field's day is not overwritten.
     */
    private fun getAttendanceSummary() {
        val calendar = calendar.clone() as Calendar

        // The day is set to 1 before the month is added, because adding a month to day 31 can
        // clamp into the following month. For example, 31 January plus one month gives 28
        // February, minus one day gives 27 February, and the real last day would be lost.
        calendar[Calendar.DAY_OF_MONTH] = 1
        val fromDate =
            Utils.formatAppDate(calendar[Calendar.YEAR].toString() + "-" + (calendar[Calendar.MONTH] + 1) + "-1")

        // Moving to the first of the next month and stepping back one day gives the month's last
        // day. For February in a leap year that is the 1st of March minus one day, so toDate ends
        // in "-2-29".
        calendar.add(Calendar.MONTH, 1)
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        val toDate =
            Utils.formatAppDate(calendar[Calendar.YEAR].toString() + "-" + (calendar[Calendar.MONTH] + 1) + "-" + calendar[Calendar.DAY_OF_MONTH])

        fetchAttendanceSummary(fromDate, toDate)
    }

    /**
     * Copies the stored list so that inserting the placeholder does not change
     * DataManager.Factory.classInfoList.
     */
    private fun fetchClasses() {
        val classes: MutableList<ClassInfo?> =
            ArrayList(DataManager.Factory.classInfoList)

        // The placeholder takes index 0, which the spinner listener treats as "no class".
        val dummy = ClassInfo("0")
        dummy.name = resources.getString(R.string.select_class)
        classes.add(0, dummy)

        val adapter =
            ArrayAdapter(
                activity as Context, R.layout.custom_spinner_item, classes
            )
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)

        val spnClass = requireView().findViewById<View>(R.id.spinner_class) as Spinner
        spnClass.adapter = adapter
    }

    private fun fetchAttendanceSummary(fromDate: String, toDate: String) {
        // Both ids are forced non-null, so this throws if no school or class has been stored.
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val classId = DataManager.Factory.classInfoInstance.id!!

        val dialog = activity?.let { showloader(it) }
        thread {
            DataFacade(activity).classRepository.getClassAttendanceSummary(
                schoolId,
                classId,
                fromDate,
                toDate
            ) { data: List<LearnerAttendanceSummary> ->
                val attendanceCalendarDates = data.map {
                    // The Calendar month is passed on as it is, under the zero-based convention
                    // noted in the month listener.
                    val cal = it.day_of_attendance.toDate("yyyy-MM-dd")
                    CalendarDay.from(
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH)
                    )
                }

                // Disable every day, then enable only the days that have attendance recorded
                activity?.runOnUiThread {
                    // The fragment's view may be gone by the time the result arrives. Returning
                    // here stops requireView from throwing.
                    if (view == null) return@runOnUiThread
                    // Old decorators are removed first so enabled days from an earlier month or
                    // class do not remain.
                    requireView()
                        .findViewById<MaterialCalendarView>(R.id.calendarView).removeDecorators()
                    requireView()
                        .findViewById<MaterialCalendarView>(R.id.calendarView)
                        .addDecorator(
                            CalendarDayDisableAllDecorator()
                        )
                    // With no summary rows, the disable-all decorator alone applies and every day
                    // stays disabled.
                    if (!attendanceCalendarDates.isEmpty()) {
                        requireView()
                            .findViewById<MaterialCalendarView>(R.id.calendarView).addDecorator(
                                CalendarDayEnabledDecorator(attendanceCalendarDates)
                            )
                    }
                }
            }

            // The loader is dismissed on the worker thread once the repository call returns.
            dialog?.dismiss()
        }
    }

    /**
     * The same date is passed as both the start and the end, so only that day's records are
     * requested. They replace learnerAttendanceList, and then fetchClassLearners is posted to the
     * UI thread; it starts its own thread.
     */
    private fun fetchAttendance(attendanceDate: String) {
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val classId = DataManager.Factory.classInfoInstance.id!!

        val dialog = activity?.let { showloader(it) }
        thread {
            DataFacade(activity).classRepository.getClassAttendance(
                schoolId, classId,
                attendanceDate, attendanceDate
            ) { data: List<LearnerAttendance> ->
                DataManager.Factory.learnerAttendanceList = data.toMutableList()
                activity?.runOnUiThread { fetchClassLearners(attendanceDate) }
            }

            dialog?.dismiss()
        }
    }

    /**
     * Loads every learner of the school and merges them into the stored attendance list before it
     * opens the edit page.
     */
    fun fetchClassLearners(attendanceDate: String) {
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val classId = DataManager.Factory.classInfoInstance.id!!

        val dialog = activity?.let { showloader(it) }
        thread {
            DataFacade(activity).learnerRepository.findLearners(schoolId) { data: List<Learner> ->
                for (attendance in DataManager.Factory.learnerAttendanceList) {
                    val learner =
                        data.firstOrNull { it.id == attendance.learnerId }

                    // If the learner is not found in the school list, the name is built from null
                    // values.
                    attendance.learnerName = "${learner?.first_name} ${learner?.last_name}".trim()
                    // An unmatched record keeps its own temporary flag.
                    attendance.temporary = learner?.is_temporary ?: attendance.temporary
                }

                // Add active, permanent learners of the class who have no attendance record for the date yet
                val learnerAttendanceList = DataManager.Factory.learnerAttendanceList
                // Adds a blank record for each learner of this class who is active, not temporary,
                // not graduated and started on or before the date, and who has no record yet. The
                // flags are stored as ints, which is why they are compared through toInt.
                learnerAttendanceList.addAll(
                    data.filter { l: Learner ->
                        l.class_id == classId && l.is_active == true.toInt() && l.is_temporary == false.toInt() && l.is_graduated == false.toInt()
                                && l.started_on.toDate("yyyy-MM-dd").timeInMillis <= attendanceDate.toDate().timeInMillis &&
                                !DataManager.Factory.learnerAttendanceList
                                    .any { it.learnerId == l.id }
                    }.map { l: Learner ->
                        LearnerAttendance(
                            l.id!!,
                            "${l.first_name} ${l.last_name}",
                            l.age_group_id!!,
                            l.class_id!!,
                            Utils.formatSysDate(attendanceDate),
                            false.toInt()
                        )
                    }
                )

                // Sorting is case-insensitive by name, and it throws if any record has a null
                // learnerName.
                DataManager.Factory.learnerAttendanceList = DataManager.Factory.learnerAttendanceList
                        .sortedBy { it.learnerName!!.lowercase(Locale.getDefault()) }
                        .toMutableList()

                val editAttendanceFragment = EditAttendanceFragment()
                val args = Bundle()
                // The date and edit_mode false are the only arguments EditAttendanceFragment
                // receives here; the attendance list itself travels through DataManager.Factory.
                args.putString("attendance_date", attendanceDate)
                args.putBoolean("edit_mode", false)
                editAttendanceFragment.arguments = args

                HomeScreen.homeScreen?.loadPage(editAttendanceFragment, "Attendance")
            }

            dialog?.dismiss()
        }
    }
}
