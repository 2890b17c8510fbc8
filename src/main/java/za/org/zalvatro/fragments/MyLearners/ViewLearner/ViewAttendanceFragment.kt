/*
 * Shows one month of attendance for the learner held in DataManager, as present and absent totals
 * and a calendar grid. databind builds everything from the shared learnerAttendanceList and the
 * month held in the calendar field. The previous and next buttons shift that month, work out its
 * first and last day, and fetch attendance on a background thread. The fetched list replaces the
 * shared list, and databind runs again on the UI thread if the view still exists.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.AttendanceCalendarGridViewAdapter
import za.org.zalvatro.common.android.CalendarGridView
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager

class ViewAttendanceFragment : Fragment(), View.OnClickListener {
    /**
     * Marks the month on display; it starts at the current date, the month buttons move it, and
     * databind reads it for the header and the grid.
     */
    private val calendar = Calendar.getInstance(Locale.ENGLISH)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.view_learner_view_attendance, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        databind()
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.previous_month).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.next_month).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> {
                activity?.onBackPressed()
            }
            za.org.zalvatro.giraffe.R.id.previous_month -> {
                // The month is shifted before the fetch, but the header and grid only show it once
                // the fetch finishes and databind runs again.
                calendar.add(Calendar.MONTH, -1)
                // This works on a clone so setting the day leaves the field alone. From 15 Mar
                // 2024 the field moves to 15 Feb, giving fromDate "2024-2-1", then 1 Mar minus a
                // day gives "2024-2-29". MONTH is zero-based, hence the +1.
                calendar.clone().also {
                    it as Calendar
                    it.set(Calendar.DAY_OF_MONTH, 1)
                    val fromDate = "${it[Calendar.YEAR]}-${it[Calendar.MONTH] + 1}-${it[Calendar.DAY_OF_MONTH]}"

                    it.add(Calendar.MONTH, 1)
                    it.add(Calendar.DAY_OF_MONTH, -1)
                    val toDate = "${it[Calendar.YEAR]}-${it[Calendar.MONTH] + 1}-${it[Calendar.DAY_OF_MONTH]}"

                    fetchAttendance(Utils.formatAppDate(fromDate), Utils.formatAppDate(toDate))
                }
            }
            za.org.zalvatro.giraffe.R.id.next_month -> {
                // This is the same range as for the previous month, one month later; from 15 Jan
                // 2024 it gives "2024-2-1" to "2024-2-29".
                calendar.add(Calendar.MONTH, 1)
                calendar.clone().also {
                    it as Calendar
                    it.set(Calendar.DAY_OF_MONTH, 1)
                    val fromDate = "${it[Calendar.YEAR]}-${it[Calendar.MONTH] + 1}-${it[Calendar.DAY_OF_MONTH]}"

                    it.add(Calendar.MONTH, 1)
                    it.add(Calendar.DAY_OF_MONTH, -1)
                    val toDate = "${it[Calendar.YEAR]}-${it[Calendar.MONTH] + 1}-${it[Calendar.DAY_OF_MONTH]}"

                    fetchAttendance(Utils.formatAppDate(fromDate), Utils.formatAppDate(toDate))
                }
            }
        }
    }

    internal fun databind() {
        requireView().findViewById<TextView>(R.id.tv_attendance).text = getString(R.string.attendance_record_of, "${DataManager.Factory.learnerInstance.first_name} ${DataManager.Factory.learnerInstance.last_name}")
        requireView().findViewById<TextView>(R.id.tv_attendance_date).text = getString(R.string.attendance_record_of, Utils.today())

        val dateFormatCurrentMonth = SimpleDateFormat("MMMM yyyy", Locale.ENGLISH)
        requireView().findViewById<TextView>(R.id.display_current_date).text = dateFormatCurrentMonth.format(calendar.time)

        // A total of zero shows "-", and other totals are padded to two digits, so 7 shows "07"
        // and 12 shows "12".
        DataManager.Factory.learnerAttendanceList.count{it.attended == true.toInt()}.also {
            requireView().findViewById<TextView>(R.id.tv_total_presents).text = if (it == 0) "-" else it.toString().padStart(2, '0')
        }

        DataManager.Factory.learnerAttendanceList.count{it.attended == false.toInt()}.also {
            requireView().findViewById<TextView>(R.id.tv_total_absents).text = if (it == 0) "-" else it.toString().padStart(2, '0')
        }

        val dates = ArrayList<Date>()
        val monthCalendar = calendar.clone() as Calendar
        monthCalendar.set(Calendar.DAY_OF_MONTH, 1)
        // DAY_OF_WEEK is 1 for Sunday, so this counts the days before the 1st, and stepping back
        // that far starts the grid on a Sunday. For 1 Feb 2024, a Thursday (5), it steps back 4
        // days to Sunday 28 Jan.
        val firstDayOfMonth: Int = monthCalendar.get(Calendar.DAY_OF_WEEK) - 1
        monthCalendar.add(Calendar.DAY_OF_MONTH, -firstDayOfMonth)
        while (dates.size < 42) { // 6 rows of 7 days
            dates.add(monthCalendar.time)
            monthCalendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        // The !! throws if the fragment is no longer attached to an activity.
        val gridViewAdapter = AttendanceCalendarGridViewAdapter(dates, calendar, activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater, activity!!)
        requireView().findViewById<CalendarGridView>(R.id.calendar_grid).adapter = gridViewAdapter
    }

    private fun fetchAttendance(fromDate: String, toDate: String) {
        // The ids are read on the UI thread before the worker starts, so a missing school, class
        // or learner id throws here.
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val classId = DataManager.Factory.learnerInstance.class_info?.id!!
        val id = DataManager.Factory.learnerInstance.id!!
        val loadingDialog = activity?.showloader()

        // Passing true starts the thread at once.
        thread(true) {
            DataFacade(activity).learnerRepository.getLearnerAttendance(schoolId, classId, id, fromDate, toDate) {
                DataManager.Factory.learnerAttendanceList = it.toMutableList()
                activity?.runOnUiThread {
                    // The fragment's view may be gone by the time the data arrives, and databind
                    // uses requireView, which would throw.
                    if (view != null) databind()
                }
            }
            // The loader is closed from the worker thread once getLearnerAttendance returns.
            loadingDialog?.dismiss()
        }
    }
}
