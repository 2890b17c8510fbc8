/*
 * Renders a school's calendar as a month grid, fetching its terms, events and holidays on a
 * background thread and redrawing once they arrive. onViewCreated draws the grid at once with no
 * data, then fetchCalendar reformats the date strings, stores the result in dataset and posts
 * bindCalendar back to the UI thread if the view still exists. The calendar field fixes the month
 * shown, and bindCalendar steps through a clone so the field itself never moves.
 */
package za.org.zalvatro.fragments.MyParentingZone

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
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
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.SchoolCalendar

class MyParentingZoneSchoolCalendarStep2Fragment : Fragment(), View.OnClickListener {
    private var root: View? = null
    /**
     * Month to display; nothing here changes it, so the month current at creation is shown.
     */
    private val calendar: Calendar = Calendar.getInstance(Locale.ENGLISH)
    /**
     * Stays null until a fetch succeeds; until then bindCalendar falls back to empty holiday and
     * event lists.
     */
    internal var dataset: SchoolCalendar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        root = inflater.inflate(R.layout.my_parenting_zone_school_calendar_step2, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fetchCalendar()
        // Runs before the fetch has delivered, so the grid first appears without events;
        // fetchCalendar binds again later.
        bindCalendar()

        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()

        }
    }

    private fun fetchCalendar() {
        // Throws if no school id has been set.
        val id = DataManager.schoolInstance.id!!

        val dialog = activity?.showloader()

        // The loader is dismissed once getCalendar returns, whether or not data came back.
        thread {
            DataFacade(activity).schoolRepository.getCalendar(id) {
                if (it == null) {
                    activity?.showOfflineConfirmation()
                } else {
                    for (term in it.terms) {
                        term.termEnd = Utils.formatAppDate(term.termEnd)
                        term.termStart = Utils.formatAppDate(term.termStart)
                    }

                    for (event in it.events) {
                        // Rewrites "yyyy-MM-dd HH:mm:ss" strings into the "dd-MMM-yyyy HH:mm"
                        // form, in place on the fetched objects.
                        event.fromDate = Utils.formatDate(event.fromDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                        event.toDate = Utils.formatDate(event.toDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                    }

                    for (event in it.holidays) {
                        event.fromDate = Utils.formatDate(event.fromDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                        event.toDate = Utils.formatDate(event.toDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                    }

                    dataset = it

                    // Skips binding if the view was destroyed while loading, since requireView
                    // would then throw.
                    activity?.runOnUiThread { if (view != null) bindCalendar() }
                }
            }

            dialog?.dismiss()
        }
    }

    internal fun bindCalendar() {
        val dateFormat = SimpleDateFormat("MMMM yyyy", Locale.ENGLISH)
        requireView().findViewById<TextView>(R.id.display_current_date).text = dateFormat.format(calendar.time)

        val cells = ArrayList<Date>()
        val calendar = calendar.clone() as Calendar
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        // Leading cells from the previous month: a month starting on Wednesday (DAY_OF_WEEK 4)
        // gives 3, so the grid opens on the Sunday before.
        val monthBeginningCell = calendar.get(Calendar.DAY_OF_WEEK) - 1

        // move calendar backwards to the beginning of the week
        calendar.add(Calendar.DAY_OF_MONTH, -monthBeginningCell)

        // fill cells
        while (cells.size < 42) {
            // 42 cells make six full weeks, enough for any month's layout.
            cells.add(calendar.time)
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }

        val holidays = dataset?.holidays ?: ArrayList()
        val events = dataset?.events ?: ArrayList()

        // Passes the unmoved field calendar alongside the cells, with an empty callback.
        val mAdapter = SchoolCalendarGridViewAdapter(cells, this.calendar, holidays, events, activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater, activity!!, {

        })
        requireView().findViewById<CalendarGridView>(R.id.calendar_grid).adapter = mAdapter
    }

}
