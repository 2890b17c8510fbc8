/*
 * Shows one month of a school calendar as a grid, with holidays and events, plus today's date and
 * any event or holiday that covers today. onViewCreated draws the grid straight away from empty
 * lists, then fetchCalendar loads the calendar on a background thread, rewrites its date strings
 * into display formats, stores it in dataset and calls databind on the UI thread to redraw the
 * grid and fill the today line. The calendar field holds the month on show; the month buttons move
 * it and rebuild the grid through bindCalendar, which reuses whatever dataset has been loaded.
 */
package za.org.zalvatro.fragments.MyProfile.MeerkatMyProfile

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
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.CalendarGridView
import za.org.zalvatro.common.android.SchoolCalendarGridViewAdapter
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toDate
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.CalendarEvent
import za.org.zalvatro.data.models.CalendarTerm
import za.org.zalvatro.data.models.SchoolCalendar

class MeerkatMyProfileStep3Fragment : Fragment() , View.OnClickListener {

    /**
     * Stays null until a fetch returns a calendar; while it is null the grid is built with empty
     * holiday and event lists.
     */
    var dataset: SchoolCalendar? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.meerkat_my_profile_step3, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val df2 = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
        // No month button has been pressed yet, so calendar still holds the moment the fragment
        // was built and this prints today's date.
        requireView().findViewById<TextView>(R.id.tv_todayDate).text = "Today ${df2.format(calendar.time)}"

        // Drawing before the fetch lets the empty grid show while the calendar loads.
        bindCalendar()
        fetchCalendar()

        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.next_month).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.previous_month).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> {
                activity?.onBackPressed()
            }
            za.org.zalvatro.giraffe.R.id.previous_month -> {
                // Calendar.add rolls the year over, so stepping back from January lands on
                // December of the previous year.
                calendar.add(Calendar.MONTH, -1)
                bindCalendar()
            }
            za.org.zalvatro.giraffe.R.id.next_month -> {
                calendar.add(Calendar.MONTH, 1)
                bindCalendar()
            }
        }
    }

    private fun bindCalendar() {
        val dateFormat = SimpleDateFormat("MMMM yyyy", Locale.ENGLISH)
        requireView().findViewById<TextView>(R.id.display_current_date).text = dateFormat.format(calendar.time)

        // Six weeks of days, starting on the first day of the week that contains the 1st of the month
        val dateList = ArrayList<Date>()
        val calendarTemp = calendar.clone() as Calendar
        calendarTemp[Calendar.DAY_OF_MONTH] = 1
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so if the 1st is a Wednesday (4) this
        // steps back 3 days to the Sunday before, and every grid starts on a Sunday.
        calendarTemp.add(Calendar.DAY_OF_MONTH, -(calendarTemp[Calendar.DAY_OF_WEEK] - 1))
        // 42 cells are six rows of seven, which fits any month: at most 6 leading days plus 31
        // days is 37.
        while (dateList.size < 42) {
            dateList.add(calendarTemp.time)
            calendarTemp.add(Calendar.DAY_OF_MONTH, 1)
        }

        val holidays = (this.dataset?.holidays
                ?: ArrayList())

        val events = (this.dataset?.events
                ?: ArrayList())

        // The adapter gets the shared calendar object itself, not the clone used for the cells,
        // and an empty callback; activity!! throws if the fragment is no longer attached.
        val mAdapter = SchoolCalendarGridViewAdapter(dateList, calendar, holidays, events, activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater, activity!!, {
        })

        requireView().findViewById<CalendarGridView>(R.id.calendar_grid).setAdapter(mAdapter)
    }

    private val calendar: Calendar = Calendar.getInstance(Locale.ENGLISH)

    private fun fetchCalendar(){
        // The !! throws at once if the school instance has no id, before any loader is shown.
        val schoolId = DataManager.schoolInstance.id!!

        // The loader is only created while an activity is attached, so the dismiss below may have
        // nothing to close.
        val progressDialog = this.activity?.let { showloader(it) }

        thread {
            DataFacade(activity).schoolRepository.getCalendar(schoolId) { schoolCalendar: SchoolCalendar? ->
                if (schoolCalendar == null) {
                    activity?.let { showOfflineConfirmation(it) }
                }
                else {
                    // The date strings are rewritten in place before the calendar is stored, so
                    // databind and the adapter only ever see the display formats.
                    for (term: CalendarTerm in schoolCalendar.terms) {
                        term.termEnd = za.org.zalvatro.common.Utils.formatAppDate(term.termEnd)
                        term.termStart = za.org.zalvatro.common.Utils.formatAppDate(term.termStart)
                    }

                    for (event: CalendarEvent in schoolCalendar.events) {
                        event.fromDate = za.org.zalvatro.common.Utils.formatDate(event.fromDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                        event.toDate = za.org.zalvatro.common.Utils.formatDate(event.toDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                    }

                    for (event: CalendarEvent in schoolCalendar.holidays) {
                        event.fromDate = za.org.zalvatro.common.Utils.formatDate(event.fromDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                        event.toDate = za.org.zalvatro.common.Utils.formatDate(event.toDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                    }

                    // The field is written on the background thread and then read on the UI thread
                    // by databind and by later calls to bindCalendar.
                    dataset = schoolCalendar

                    activity?.runOnUiThread() {
                        databind()
                    }
                }
            }
            // This runs on the background thread as soon as getCalendar returns, whether or not a
            // calendar came back.
            progressDialog?.dismiss()
        }
    }

    /**
     * Builds the same grid as bindCalendar, then also works out which event or holiday covers
     * today for the today line.
     */
    internal fun databind() {
        val dateFormat = SimpleDateFormat("MMMM yyyy", Locale.ENGLISH)
        requireView().findViewById<TextView>(R.id.display_current_date).text = dateFormat.format(calendar.time)

        // Six weeks of days, starting on the first day of the week that contains the 1st of the month
        val dateList = ArrayList<Date>()
        val calendarTemp = calendar.clone() as Calendar
        calendarTemp[Calendar.DAY_OF_MONTH] = 1
        calendarTemp.add(Calendar.DAY_OF_MONTH, -(calendarTemp[Calendar.DAY_OF_WEEK] - 1))
        while (dateList.size < 42) {
            dateList.add(calendarTemp.time)
            calendarTemp.add(Calendar.DAY_OF_MONTH, 1)
        }

        val holidays = (this.dataset?.holidays
                ?: ArrayList())

        val events = (this.dataset?.events
                ?: ArrayList())

        val cal = Calendar.getInstance()
        // MONTH is zero-based, hence the + 1; the parts are not zero-padded, so the fifth of March
        // becomes year-3-5 before formatAppDate converts it.
        val currentDate = Utils.formatAppDate(cal.get(Calendar.YEAR).toString() + '-' + (cal.get(Calendar.MONTH) + 1).toString() + '-' + cal.get(Calendar.DAY_OF_MONTH).toString())

        // Both ends of the range are inclusive, so an entry whose start or end is today still
        // counts.
        val todayHoliday = holidays.firstOrNull {
            currentDate.toDate().timeInMillis >= it.fromDate.toDate().timeInMillis
                    && currentDate.toDate().timeInMillis <= it.toDate.toDate().timeInMillis
        }

        val todayEvent = events.firstOrNull {
            currentDate.toDate().timeInMillis >= it.fromDate.toDate().timeInMillis
                    && currentDate.toDate().timeInMillis <= it.toDate.toDate().timeInMillis
        }

        // When today has both an event and a holiday, only the event is shown, and of each kind
        // only the first match in list order is used.
        requireView().findViewById<TextView>(R.id.tv_todayEvent).text = if (todayEvent != null) "EVENT - ${todayEvent.event}" else if (todayHoliday != null) "HOLIDAY - ${todayHoliday.event}" else ""

        val mAdapter = SchoolCalendarGridViewAdapter(dateList, calendar, holidays, events, activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater, activity!!, {
        })

        requireView().findViewById<CalendarGridView>(R.id.calendar_grid).setAdapter(mAdapter)
    }
}
