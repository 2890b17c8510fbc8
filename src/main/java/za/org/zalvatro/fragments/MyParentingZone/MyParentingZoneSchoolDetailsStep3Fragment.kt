/*
 * Shows one school's details: its name, its address with the city name, its closing hours, a month
 * calendar grid marked with holidays and events, and a list of its active, non-temporary staff.
 * onViewCreated fills the text fields from DataManager.schoolInstance, starts the staff and
 * calendar fetches on their own worker threads, and draws the grid at once without calendar data.
 * Each fetch reworks its results on the worker thread and stores them, in dataset or in
 * DataManager.staffSearchResults. It then posts back to the UI thread to rebind, but only if the
 * view still exists.
 */
package za.org.zalvatro.fragments.MyParentingZone

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.CalendarGridView
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.SchoolCalendarGridViewAdapter
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.SchoolCalendar
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.holders.StaffListViewHolder

class MyParentingZoneSchoolDetailsStep3Fragment : Fragment(), View.OnClickListener {
    private var root: View? = null
    /**
     * The month the grid shows. bindCalendar only reads it and nothing here moves it, so the grid
     * stays on the month the fragment was created in.
     */
    private val calendar = Calendar.getInstance(Locale.ENGLISH)
    /**
     * Stays null until a calendar fetch returns data, and bindCalendar passes empty holiday and
     * event lists until then.
     */
    private var dataset: SchoolCalendar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.my_parenting_zone_school_details_step3, container, false)
        return root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_schoolname).text= DataManager.schoolInstance.name

        // The city name is the first entry in DataManager.cityList whose id equals the school's
        // city_id.
        requireView().findViewById<TextView>(R.id.tv_address).text= DataManager.schoolInstance.schoolAddress + ", " + DataManager.cityList.firstOrNull { it.id == DataManager.schoolInstance.city_id }?.name

        requireView().findViewById<TextView>(R.id.tv_Closing_Hour_mon_Mon_Thurs).text="Mon-Thurs : " + DataManager.schoolInstance.closing_hours_monday_to_thursday
        requireView().findViewById<TextView>(R.id.tv_Closing_Hours_Fri).text = "Fridays : " + DataManager.schoolInstance.closing_hours_friday

        fetchStaffs()
        fetchCalendar()
        // Draws the bare month right away, so the grid is not empty while the fetch runs;
        // fetchCalendar rebinds it later with holidays and events.
        this.bindCalendar()
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }
    override fun onClick(v: View?) {
        when(v?.id){
            za.org.zalvatro.giraffe.R.id.btnBack ->{
                activity?.onBackPressed()
            }
        }
    }
    private fun fetchCalendar(){
        // The `!!` throws on the calling thread if the school has no id, before any worker thread
        // starts.
        val schoolId = DataManager.schoolInstance.id!!
        val loader = activity?.showloader()
        kotlin.concurrent.thread {
            DataFacade(activity).schoolRepository.getCalendar(schoolId){
                // A null result means the fetch got no calendar, so the offline confirmation is
                // shown and dataset stays unchanged.
                if(it == null)
                    activity?.showOfflineConfirmation()
                else {
                    // Dates are rewritten in place before the calendar is stored, so the grid
                    // adapter gets display strings, not the raw server format.
                    it.terms.forEach {term ->
                        term.termEnd = Utils.formatAppDate(term.termEnd)
                        term.termStart = Utils.formatAppDate(term.termStart)
                    }

                    // Event and holiday timestamps go from "yyyy-MM-dd HH:mm:ss" to "dd-MMM-yyyy
                    // HH:mm".
                    it.events.forEach {event ->
                        event.fromDate = Utils.formatDate(event.fromDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                        event.toDate = Utils.formatDate(event.toDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                    }

                    it.holidays.forEach {holiday ->
                        holiday.fromDate = Utils.formatDate(holiday.fromDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                        holiday.toDate = Utils.formatDate(holiday.toDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                    }
                    dataset = it
                    activity?.runOnUiThread {
                        // The view check stops requireView in bindCalendar from throwing if the
                        // fragment's view was torn down during the fetch.
                        if (view != null) bindCalendar()
                    }
                }
            }
            loader?.dismiss()
        }

    }

    internal fun bindCalendar(){
        // Display month and year in header
        val format = SimpleDateFormat("MMMM yyyy", Locale.ENGLISH)
        requireView().findViewById<TextView>(R.id.display_current_date).text = format.format(calendar.time)
        // From Calendar.SUNDAY to Calendar.SATURDAY, starts with 1
        val dates = ArrayList<Date>()
        // Works on a clone, so stepping back and forward through days never moves the fragment's
        // own calendar.
        val dummy = calendar.clone() as Calendar
        dummy[Calendar.DAY_OF_MONTH] = 1
        // DAY_OF_WEEK runs from 1 (Sunday) to 7. If the month starts on a Wednesday (4), this
        // gives 3 leading cells, so the grid begins on the Sunday before.
        val monthBeginningCell = dummy[Calendar.DAY_OF_WEEK] - 1

        dummy.add(Calendar.DAY_OF_MONTH, -monthBeginningCell)
        // 42 cells are six weeks of seven days, enough for any month's start offset and length.
        while (dates.size < 42) {
            dates.add(dummy.time)
            dummy.add(Calendar.DAY_OF_MONTH, 1)
        }
        // activity!! throws if the fragment is detached when this runs.
        val adapter = SchoolCalendarGridViewAdapter(
            dates,
            calendar,
            dataset?.holidays ?: ArrayList(), dataset?.events ?: ArrayList(),
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater,
            activity!!,
            {

            })
        val calendarGridView = requireView().findViewById<CalendarGridView>(R.id.calendar_grid)
        calendarGridView.adapter = adapter
    }
    private fun fetchStaffs(){
        val schoolId = DataManager.schoolInstance.id!!
        val loader = activity?.showloader()
        kotlin.concurrent.thread {
            DataFacade(activity).staffRepository.findStaffs(schoolId){
                // Keeps staff whose is_active equals true.toInt() and whose is_temporary equals
                // false.toInt(), then sorts them by lowercased first name. The `!!` throws on a
                // null first name.
                DataManager.staffSearchResults = it.filter { staff ->
                    staff.is_active == true.toInt() && staff.is_temporary == false.toInt()
                }.sortedBy { item -> item.first_name!!.lowercase(Locale.getDefault()) }
                // When no staff pass the filter, a toast is shown and the list is not rebound.
                if(DataManager.staffSearchResults.isEmpty())
                    activity?.let { act ->
                        act.runOnUiThread {
                            Toast.makeText(act,"No staff record found", Toast.LENGTH_SHORT).show()
                        }
                    }
                else
                    activity?.runOnUiThread {
                        if (view != null) databind()
                    }
            }
            loader?.dismiss()
        }
    }
    internal fun databind(){
        // The adapter takes DataManager.staffSearchResults as it is when databind runs.
        val adapter = object : RecyclerViewAdapter<Staff>(DataManager.staffSearchResults){

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return StaffListViewHolder(view)
            }

            override fun onItemClick(position: Int, view: View, obj: Staff) {
                // A click only resets the shared Staff instance in DataManager; this method opens
                // no other screen.
                DataManager.resetInstance(Staff::class.java)
            }

            override fun getLayoutId(position: Int, obj: Staff): Int {
                return R.layout.teacher_list_item
            }

        }

        requireView().findViewById<RecyclerView>(R.id.rv_staff_list).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rv_staff_list).adapter = adapter
    }
}
