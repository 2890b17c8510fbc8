/*
 * Lets the user choose a class and a day, then opens EditAttendanceFragment with the learners
 * eligible for that day. onViewCreated sets the note text and the latest selectable date, fills
 * the class spinner with a placeholder first entry, and then wires the listeners. Picking a real
 * class stores it in DataManager.classInfoInstance and fetches the attendance summary for the
 * month held in the shared calendar field, which decorates the calendar. Picking a date filters
 * the school's learners into DataManager.learnerAttendanceList on a background thread and
 * navigates. Both fetch methods read DataManager.classInfoInstance.id, so a class must be chosen
 * before a date or month change does any work.
 */
package za.org.zalvatro.fragments.MyLearners.RecordAttendance

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView

import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.MONTH
import java.util.Calendar.YEAR
import java.util.Locale

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.CalendarDayDisabledDecorator
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.LearnerAttendance
import za.org.zalvatro.activity.HomeScreen

class TakeAttendanceFragment : Fragment(), View.OnClickListener{

    /**
     * Starts at the current moment and is shared state: the month and date listeners overwrite it,
     * and getAttendanceSummary derives its month range from it.
     */
    private val calendar: Calendar = Calendar.getInstance(Locale.ENGLISH)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.take_attendance,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The spinner adapter must exist before the listeners are attached, and databind must run
        // first so the note shows the current date before anything is picked.
        databind()
        fetchClasses()
        view.findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        setOnItemSelectedListeners()
    }

    override fun onClick(v: View?) {
        // Only the back button is handled here; clicks from other views are ignored.
        if (v?.id == za.org.zalvatro.giraffe.R.id.btnBack)
            activity?.onBackPressed()
    }

    private fun setOnItemSelectedListeners(){
        val spinner_class = requireView().findViewById<Spinner>(R.id.spinner_class)
        val calendarView = requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
        val tv_attendancenote = requireView().findViewById<TextView>(R.id.tv_attendancenote)
        spinner_class.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // Position 0 is the placeholder entry that fetchClasses inserts, so selecting it
                // clears the stored class and the calendar decorations instead of fetching.
                if (position == 0){
                    DataManager.resetInstance(ClassInfo::class.java)
                    calendarView.removeDecorators()
                }else {
                    DataManager.classInfoInstance = parent?.selectedItem as ClassInfo
                    // Clears the previous date so it does not carry over to the newly chosen
                    // class.
                    calendarView.clearSelection()
                    getAttendanceSummary()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        calendarView.setOnMonthChangedListener { _, dte ->
            if (spinner_class.selectedItemPosition > 0) {
                // CalendarDay months start at 0 like Calendar months, hence the plus one only when
                // formatting.
                calendar.set(dte.year, dte.month, dte.day)
                // Reloads the summary so the decorations match the newly shown month.
                getAttendanceSummary()
            }
        }

        calendarView.setOnDateChangedListener { _, dte, _ ->
            if (spinner_class.selectedItemPosition > 0) {
                calendar.set(dte.year, dte.month, dte.day)
                // Calendar months are 0-based, so a MONTH of 2 is written as 3 in the string
                // passed to Utils.formatAppDate.
                val attendanceDate = Utils.formatAppDate("${calendar.get(YEAR)}-${calendar.get(MONTH) + 1}-${calendar.get(DAY_OF_MONTH)}")
                tv_attendancenote.text = getString(R.string.you_are_about_to_take_attendance_for_today,
                    attendanceDate)
                // The formatted date is both shown in the note and used as the cut-off for learner
                // start dates.
                fetchClassLearners(attendanceDate)
            }
            else
                Toast.makeText(activity as Context,"Please select a class to proceed", Toast.LENGTH_SHORT)
                    .show()
        }
    }

    private fun databind(){
        val calendarView = requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
        requireView().findViewById<TextView>(R.id.tv_attendancenote).text = getString(R.string.you_are_about_to_take_attendance_for_today,
            Utils.formatAppDate("${calendar.get(YEAR)}-${calendar.get(MONTH) + 1}-${calendar.get(DAY_OF_MONTH)}"))
        // Capping the range at today keeps future days from being selected.
        calendarView
            .state()
            .edit()
            .setMaximumDate(CalendarDay.today())
            .commit()
    }

    private fun getAttendanceSummary(){
        // Cloning keeps the shared calendar unchanged. The range covers the whole month: in
        // February of a non-leap year, day 1 gives the 1st, adding a month gives 1 March, and
        // subtracting a day gives 28 February.
        val thisWeek = calendar.clone() as Calendar
        thisWeek.set(Calendar.DAY_OF_MONTH, 1)
        val fromDate:String = Utils.formatAppDate("${thisWeek.get(YEAR)}-${thisWeek.get(MONTH) + 1}-${thisWeek.get(DAY_OF_MONTH)}")
        thisWeek.add(Calendar.MONTH, 1)
        thisWeek.add(Calendar.DAY_OF_MONTH, -1)
        val toDate = Utils.formatAppDate("${thisWeek.get(YEAR)}-${thisWeek.get(MONTH) + 1}-${thisWeek.get(DAY_OF_MONTH)}")

        fetchAttendanceSummary(fromDate, toDate)
    }

    private fun fetchClasses(){
        // A copy is taken so inserting the placeholder at index 0 leaves DataManager.classInfoList
        // unchanged.
        val classInfoList = DataManager.classInfoList.toMutableList()
        val classInfo = ClassInfo()
        classInfo.name = resources.getString(R.string.select_class)
        classInfoList.add(0, classInfo)
        val classAdapter = ArrayAdapter<ClassInfo>(activity!!,
            R.layout.custom_spinner_item, classInfoList)
        classAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinner_class).adapter = classAdapter
    }

    private fun fetchAttendanceSummary(fromDate: String, toDate: String){
        val schoolId = DataManager.schoolInstance.id!!
        // The !! throws a NullPointerException if the stored class has no id.
        val classId = DataManager.classInfoInstance.id!!
        val dialog = activity?.showloader()
        // Runs the repository call off the main thread, and the loader is dismissed once that call
        // returns.
        thread(true) {
            DataFacade(activity as Context).classRepository.getClassAttendanceSummary(
                schoolId, classId, fromDate, toDate
            ) { classSummary ->
                val absencesDates = classSummary.map {
                    // Parses the summary's yyyy-MM-dd date, and its 0-based MONTH is passed
                    // straight to CalendarDay.from.
                    val calendar = it.day_of_attendance.toDate("yyyy-MM-dd")
                    CalendarDay.from(calendar.get(YEAR), calendar.get(MONTH),
                        calendar.get(DAY_OF_MONTH))
                }
                activity?.runOnUiThread {
                    val calendarView = requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
                    // Old decorators are removed first so those from the previous month or class
                    // do not pile up.
                    calendarView.removeDecorators()
                    if (absencesDates.isNotEmpty())
                        calendarView.addDecorator(CalendarDayDisabledDecorator(absencesDates))
                }
            }
            dialog?.dismiss()
        }
    }

    private fun fetchClassLearners(attendanceDate: String){
        val schoolId = DataManager.schoolInstance.id!!
        val classId = DataManager.classInfoInstance.id!!
        val dialog = activity?.showloader()
        thread(true) {
            // Keeps learners in the selected class who are active, not temporary and not
            // graduated, with a start date on or before the attendance date. The flags are
            // compared as ints through toInt.
            DataFacade(activity as Context).learnerRepository.findLearners(schoolId) { learners ->
                DataManager.learnerAttendanceList = learners.filter { learner ->
                    learner.class_id == classId
                            && learner.is_active == true.toInt()
                            && learner.is_temporary == false.toInt()
                            && learner.is_graduated == false.toInt()
                            && learner.started_on.toDate( "yyyy-MM-dd").timeInMillis <=
                            attendanceDate.toDate().timeInMillis
                }.map {
                    // Each learner becomes a LearnerAttendance dated in system format, and the
                    // list is sorted by lowercased full name so ordering ignores case.
                    LearnerAttendance(it.id!!,
                        "${it.first_name} ${it.last_name}", it.age_group_id!!,
                        it.class_id!!, Utils.formatSysDate(attendanceDate), temporary = it.is_temporary)
                }.sortedBy { it.learnerName?.toLowerCase() }.toMutableList()
                // An empty result only shows a toast, posted to the UI thread, and no page is
                // opened.
                if (DataManager.learnerAttendanceList.isEmpty()){
                        activity?.runOnUiThread {
                            Toast.makeText(activity as Context,
                                "No learner found for the selected criteria",
                                Toast.LENGTH_SHORT)
                                .show()
                        }
                }else {
                    val fragmentTransaction: Fragment = EditAttendanceFragment()
                    val args = Bundle()
                    // EditAttendanceFragment gets the app-format date together with edit_mode set
                    // to true.
                    args.putString("attendance_date", attendanceDate)
                    args.putBoolean("edit_mode", true)
                    fragmentTransaction.arguments = args
                    HomeScreen.homeScreen?.loadPage(fragmentTransaction, "Attendance")
                }
            }
            dialog?.dismiss()
        }
    }
}
