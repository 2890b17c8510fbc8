/*
 * Shows one school's details, staff, principals and a month calendar, for the school whose id
 * arrives in the fragment arguments. onViewCreated starts a worker thread that loads the school.
 * Once it is stored in Schooldata, the UI thread fills the header text views, then starts the
 * staff and calendar loads and binds the principal list. Each of these runs off the main thread
 * and posts its view work back through runOnUiThread, skipping it if the view is gone by then. The
 * calendar grid is first drawn with no events and is drawn again when the calendar data arrives or
 * when the month buttons move the shared calendar field.
 */
package za.org.zalvatro.fragments.MyChild

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.Role
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.CalendarGridView
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.SchoolCalendarGridViewAdapter
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.CalendarEvent
import za.org.zalvatro.data.models.PrincipalDetails
import za.org.zalvatro.data.models.School
import za.org.zalvatro.data.models.SchoolCalendar
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.holders.PrincipalListViewHolder
import za.org.zalvatro.holders.StaffListViewHolder

class MyChildECDCentreStep1Fragment : Fragment(), View.OnClickListener {
    /**
     * Starts as an empty School and is replaced when the fetch succeeds; the staff and principal
     * loads read it, so they run only after that assignment.
     */
    var Schooldata: School = School()
    /**
     * Holds the month on screen; onClick moves it and bindCalendar reads it, always working on a
     * copy for its own stepping.
     */
    private val calendar: Calendar = Calendar.getInstance(Locale.ENGLISH)
    /**
     * Stays null until fetchCalendar succeeds, so earlier grid draws get empty holiday and event
     * lists.
     */
    var dataset :SchoolCalendar?=null
    private var PrincipalDetailsdataset:List<PrincipalDetails> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.my_parenting_zone_school_details_step3, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val bundle = this.arguments
        // Bundle.getInt returns 0 when the key is missing, so only absent arguments throw here; a
        // missing id is fetched as 0.
        fetchSchoolsById(bundle?.getInt("school_id") ?: throw NullPointerException())
        // Draws the current month at once, before any calendar data has loaded.
        bindCalendar()
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.next_month).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.previous_month).setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> {
                activity?.onBackPressed()
            }
            za.org.zalvatro.giraffe.R.id.next_month -> {
                calendar.add(Calendar.MONTH, 1)
                bindCalendar()
            }
            za.org.zalvatro.giraffe.R.id.previous_month -> {
                calendar.add(Calendar.MONTH, -1)
                bindCalendar()
            }
            else -> { }
        }
    }


    /**
     * Dismisses the loader on the worker thread once getSchoolById returns. If the school comes
     * back null, it shows the offline confirmation and stops, leaving the header and lists empty.
     */
    private fun fetchSchoolsById(id: Int) {
        val dialog = activity?.showloader()
        thread {
            DataFacade(activity).schoolRepository.getSchoolById(id) { school ->
                if (school == null) {
                    activity?.showOfflineConfirmation()
                    return@getSchoolById
                }
                Schooldata = school
                activity?.runOnUiThread {
                    // The fragment's view may be destroyed while the thread ran, and requireView
                    // would then throw, so the update is dropped.
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<TextView>(R.id.tv_schoolname).text =
                        Schooldata.name

                    // Joins the address with the city name looked up by city_id in the shared city
                    // list. Either part falls back to empty, so with neither known the text is
                    // just ", ".
                    requireView().findViewById<TextView>(R.id.tv_address).text =
                        (Schooldata.schoolAddress ?: "") + ", " +
                                (DataManager.Factory.cityList.find { x -> x.id == Schooldata.city_id }?.name
                                    ?: "")

                    requireView().findViewById<TextView>(R.id.tv_Closing_Hour_mon_Mon_Thurs).text =
                        "Mon-Thurs : " + (Schooldata.closing_hours_monday_to_thursday ?: "-")


                    requireView().findViewById<TextView>(R.id.tv_Closing_Hours_Fri).text =
                        "Fridays : " + (Schooldata.closing_hours_friday ?: "-")
                    // These three calls read Schooldata, so they must stay after the assignment
                    // above.
                    fetchStaffs()
                    databindForPricipal()
                    fetchCalendar()
                }
            }
            dialog?.dismiss()
        }
    }

    fun fetchStaffs(){
        val id = Schooldata.id?: throw NullPointerException()
        val dialog = activity?.showloader()
        thread {
            DataFacade(activity).staffRepository.findStaffs(id) {
                // Keeps staff whose active and temporary flags match the toInt forms of true and
                // false and whose role_type_id is 2. It sorts them by lower-cased first name, and
                // compareBy puts null names first. The result is stored in the shared DataManager
                // list that databind reads.
                DataManager.Factory.staffSearchResults = it
                    .filter { it.is_active == true.toInt()
                            && it.is_temporary == false.toInt()
                            && it.role_type_id != null && it.role_type_id == 2}
                    .sortedWith(compareBy({ it.first_name?.toLowerCase() }))
                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    // An empty result gives a toast and keeps any adapter already set on the list.
                    if (DataManager.Factory.staffSearchResults.isEmpty()){
                        Toast.makeText(activity, "No staff record found", Toast.LENGTH_SHORT).show()
                    }else{
                     databind()
                    }
                }
            }
            dialog?.dismiss()
        }
    }

    fun databind(){
        // The adapter gets the shared list as it stands now, so it must be built after
        // staffSearchResults is assigned.
        val listAdapter = object : RecyclerViewAdapter<Staff>(DataManager.Factory.staffSearchResults) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return StaffListViewHolder(view)
            }

            override fun onItemClick(position: Int, view: View, obj: Staff) {
                DataManager.Factory.resetInstance(Staff::class.java)
            }

            override fun getLayoutId(position: Int, obj: Staff): Int {
                return R.layout.teacher_list_item
            }
        }
        val rv_staff_list = requireView().findViewById<RecyclerView>(R.id.rv_staff_list)
        rv_staff_list.layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(((R.id.rv_staff_list))).adapter = listAdapter
    }

    fun databindForPricipal(){
        // Principals come from the school's own staff_positions, not a separate fetch. Roles are
        // matched case-insensitively against the string form of Role.PRINCIPAL.
        val principalData = Schooldata.staff_positions.filter { it.role.toString().toLowerCase() == Role.PRINCIPAL.toString().toLowerCase()  }.toList()
        val listAdapter = object : RecyclerViewAdapter<PrincipalDetails>(principalData) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return PrincipalListViewHolder(view)
            }

            override fun onItemClick(position: Int, view: View, obj: PrincipalDetails) {
                DataManager.Factory.resetInstance(PrincipalDetails::class.java)
            }

            override fun getLayoutId(position: Int, obj: PrincipalDetails): Int {
                return R.layout.principal_list_item
            }
        }
        val rv_principal_list = requireView().findViewById<RecyclerView>(R.id.rv_principal_list)
        rv_principal_list.layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(((R.id.rv_principal_list))).adapter = listAdapter
    }

    fun fetchCalendar() {
        // The id comes from DataManager.Factory.schoolInstance rather than from Schooldata.
        val id = DataManager.Factory.schoolInstance.id ?: throw NullPointerException()
        val dialog = activity?.showloader()
        thread {
            DataFacade(activity).schoolRepository.getCalendar(id) { calendar ->
                if (calendar == null) {
                    activity?.showOfflineConfirmation()
                    return@getCalendar
                }
                // Dates are rewritten in place before the object is published to dataset, so the
                // grid adapter only sees the display formats.
                calendar.terms.forEach {
                    it.termEnd = Utils.formatAppDate(it.termEnd)
                    it.termStart = Utils.formatAppDate(it.termStart)
                }

                // Event and holiday times go from "yyyy-MM-dd HH:mm:ss" to "dd-MMM-yyyy HH:mm".
                calendar.events.forEach { event ->
                    event.fromDate =
                        Utils.formatDate(event.fromDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                    event.toDate =
                        Utils.formatDate(event.toDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                }
                calendar.holidays.forEach { event ->
                    event.fromDate =
                        Utils.formatDate(event.fromDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                    event.toDate =
                        Utils.formatDate(event.toDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                }

                dataset = calendar
                activity?.runOnUiThread {
                    // Redraws only if the view still exists; dataset is kept either way for later
                    // month changes.
                    if (view != null) bindCalendar()
                }
            }
            dialog?.dismiss()
        }
    }

    fun bindCalendar() {
        val simpleDateFormat = SimpleDateFormat("MMMM yyyy", Locale.ENGLISH)
        requireView().findViewById<TextView>(R.id.display_current_date).text =
            simpleDateFormat.format(calendar.time)
        val cells = ArrayList<Date>()
        // This local copy shadows the field, so stepping through days never moves the displayed
        // month, while this.calendar below still refers to the field.
        val calendar = calendar.clone() as Calendar
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        // DAY_OF_WEEK counts from Sunday as 1 whatever the locale. A month starting on a Wednesday
        // (4) steps back 3 days, so the grid always opens on a Sunday.
        calendar.add(
            Calendar.DAY_OF_MONTH,
            -(calendar.get(Calendar.DAY_OF_WEEK) - 1)
        ) // back to the first day of the week
        // Forty-two cells cover any month: at most 6 leading days plus 31 days is 37. The
        // remaining cells spill into the next month.
        while (cells.size < 6 * 7) {
            cells.add(calendar.time)
            calendar.add(Calendar.DAY_OF_MONTH, 1) // INCREMENT day one by one
        }

        // Note the naming: events holds the holidays and ev holds the ordinary events, in the
        // order the adapter takes them.
        val events : List<CalendarEvent> = dataset?.holidays ?: ArrayList<CalendarEvent>()
        val ev: List<CalendarEvent> = dataset?.events ?: ArrayList<CalendarEvent>()
        // Needs an attached activity for both the inflater and the context argument. The month
        // field is passed so the adapter can tell which cells belong to the shown month.
        val my_adapter = SchoolCalendarGridViewAdapter(cells, this.calendar,
            events ,  ev, activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater,
            activity ?: throw NullPointerException()
        , {
        })
        requireView().findViewById<CalendarGridView>(R.id.calendar_grid).adapter = my_adapter
    }


}
