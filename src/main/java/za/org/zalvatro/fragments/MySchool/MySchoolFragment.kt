/*
 * Shows the school menu: it fills in the school name and last-sync label, makes this fragment the
 * click listener of every button, and turns the take-order inventory button on or off by looking
 * for a TAKE_ORDER_INVENTORY_PERIOD calendar event whose date range includes today. onViewCreated
 * must run before onClick, because it sets isTakeOrderEnventory and calendarEvent, which the
 * track-order branch reads. Most buttons open a page through HomeScreen.homeScreen.loadPage. The
 * calendar and inventory buttons first fetch data on a background thread through DataFacade's
 * school repository and then load the next page.
 */
package za.org.zalvatro.fragments.MySchool

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.SchoolEvent
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.CalendarEvent
import za.org.zalvatro.data.models.SchoolCalendar
import za.org.zalvatro.fragments.HomeFragment
import za.org.zalvatro.fragments.MySchool.AddClass.AddClassFragment
import za.org.zalvatro.fragments.MySchool.SchoolCalendar.ManageCalendarFragment
import za.org.zalvatro.fragments.MySchool.SchoolProfile.SelectActionFragment
import za.org.zalvatro.fragments.MySchool.TrackInventory.InventoryFragment
import za.org.zalvatro.fragments.MySchool.UpdateAgeGroup.SelectAgeGroupFragment
import za.org.zalvatro.fragments.MySchool.UpdateClass.SelectClassFragment

class MySchoolFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.my_school, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before calendarEventsList is read below, so the filter only sees what DataManager
        // holds after this reset.
        DataManager.resetAllExceptSchool()

        val tvSchoolName: TextView = requireView().findViewById(R.id.tv_schoolname)
        tvSchoolName.text = DataManager.schoolInstance.name
        requireView().findViewById<Button>(R.id.btnUpdateAgeGroups).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnUpdateClass).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnAddClass).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnViewSchoolCalendar).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnViewSchoolProfile).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnTrackOrder).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.imgHome).setOnClickListener(this)

        // Today in milliseconds, compared with each event's start and end after they go through
        // Utils.formatAppDate and toDate; both ends of the range are inclusive.
        val currentDateMilliSecond = Utils.today().toDate().timeInMillis
        //Enable and Disable Take Order Inventory Button
        var calendarEventsList = DataManager.calendarEventsList

        // Filter the list based on the desired conditions
        val desiredEvents = calendarEventsList.filter { event ->
            event.event_type_id == SchoolEvent.TAKE_ORDER_INVENTORY_PERIOD.apply()
                   && currentDateMilliSecond >=(Utils.formatAppDate(event?.fromDate.toSafeString()).toDate().timeInMillis) && currentDateMilliSecond <= (Utils.formatAppDate(event?.toDate.toSafeString()).toDate().timeInMillis)
        }

        // Check if the filtered list is empty
        if (desiredEvents.isNotEmpty()) {
            // When several windows include today, the one with the latest start wins, e.g. a
            // window from day 1 to day 30 and one from day 10 to day 20, with today on day 15:
            // both pass the filter and the day-10 window is kept.
            calendarEvent = desiredEvents.sortedBy { Utils.formatAppDate(it?.fromDate.toSafeString()).toDate() }.last()
            val fromDateMilliSecond = Utils.formatAppDate(calendarEvent?.fromDate.toSafeString()).toDate()
            val toDateMilliSecond =  Utils.formatAppDate(calendarEvent?.toDate.toSafeString()).toDate()

            // Uses the same inclusive bounds as the filter, applied to the chosen event only.
            if(currentDateMilliSecond in fromDateMilliSecond.timeInMillis..toDateMilliSecond.timeInMillis){
                isTakeOrderEnventory = true

            }else{
                isTakeOrderEnventory = false
                requireView().findViewById<Button>(R.id.btnTrackOrder)
                    .setTextColor(resources.getColor(R.color.gray_color))

            }
        } else {
            // calendarEvent keeps its earlier value here, so the track-order dialog shows that
            // event's dates or, on a fresh fragment, those of a default CalendarEvent.
            isTakeOrderEnventory = false
            requireView().findViewById<Button>(R.id.btnTrackOrder)
                .setTextColor(resources.getColor(R.color.gray_color))
        }

        val userPreference = UserPreference.instance(requireActivity())
        // with(UserPreference) brings school_last_synced_at into scope; the label is shown only
        // when a non-empty value is stored, and otherwise keeps its visibility from the layout.
        if (with(UserPreference) { userPreference.school_last_synced_at }.isNullOrEmpty().not()) {
            val tvLastSyncedAt: TextView = requireView().findViewById(R.id.tvLastSyncedAt)
            tvLastSyncedAt.text = getString(
                R.string.last_synced_on, with(UserPreference) { userPreference.school_last_synced_at }
            )
            tvLastSyncedAt.visibility = View.VISIBLE
        }
    }

    /**
     * Written only in onViewCreated and read in onClick to pick the open or closed branch for
     * btnTrackOrder.
     */
    private var isTakeOrderEnventory = false

    /**
     * Starts as a non-null default so the !! reads in onClick still work when no matching event
     * was found.
     */
    private var calendarEvent: CalendarEvent? = CalendarEvent()


    override fun onClick(v: View?) {
        // Each click clears DataManager's shared state, except the school, before any page is
        // opened.
        DataManager.resetAllExceptSchool()

        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnUpdateAgeGroups -> HomeScreen.homeScreen?.loadPage(
                SelectAgeGroupFragment(),
                "School"
            )

            za.org.zalvatro.giraffe.R.id.btnUpdateClass -> HomeScreen.homeScreen?.loadPage(
                SelectClassFragment(),
                "School"
            )

            za.org.zalvatro.giraffe.R.id.btnAddClass -> HomeScreen.homeScreen?.loadPage(
                AddClassFragment(),
                "School"
            )

            za.org.zalvatro.giraffe.R.id.btnViewSchoolProfile -> HomeScreen.homeScreen?.loadPage(
                SelectActionFragment(),
                "School"
            )

            // Does not navigate at once; fetchCalendar opens the calendar page only after the data
            // arrives.
            za.org.zalvatro.giraffe.R.id.btnViewSchoolCalendar -> fetchCalendar()

            // When the window is closed, only the dialog appears. When it is open, the dialog
            // appears and the inventory fetch starts as well.
            za.org.zalvatro.giraffe.R.id.btnTrackOrder -> if (!isTakeOrderEnventory){
                // If either date is missing, empty strings are passed, which makes
                // showScheduleDialog clear its duration and due lines.
                if (calendarEvent!!.fromDate.isNullOrEmpty() || calendarEvent!!.toDate.isNullOrEmpty()){
                    showScheduleDialog("", "", "Take Order Inventory Window now closed")
                }else{
                    showScheduleDialog(Utils.formatAppDate(calendarEvent?.fromDate.toSafeString()),
                        Utils.formatAppDate(calendarEvent?.toDate.toSafeString()), "Take Order Inventory Window now closed")
                }
            } else{
                showScheduleDialog(Utils.formatAppDate(calendarEvent?.fromDate.toSafeString()),
                    Utils.formatAppDate(calendarEvent?.toDate.toSafeString()), "Take Order Inventory Window now open")
                fetchInventory()
            }
            za.org.zalvatro.giraffe.R.id.imgHome -> HomeScreen.homeScreen?.loadPage(HomeFragment())
        }
    }

    /**
     * Shows the loader on the calling thread, then the worker thread asks the repository for this
     * school's inventories; the callback stores the list in DataManager and opens
     * InventoryFragment.
     */
    private fun fetchInventory() {
        val schoolId = DataManager.schoolInstance.id!!
        val loader = activity?.showloader()
        thread {
            val dataFacade = DataFacade(activity)
            dataFacade.schoolRepository.getInventories(schoolId) {
                DataManager.inventoryList = it!!
                HomeScreen.homeScreen?.loadPage(InventoryFragment())
            }
            // Dismisses the loader from the worker thread once getInventories returns.
            loader?.dismiss()
        }
    }
    /**
     * Same loader-and-thread pattern as fetchInventory, but for the school calendar.
     */
    private fun fetchCalendar() {
        val schoolId = DataManager.schoolInstance.id!!
        val loader = activity?.showloader()
        thread {
            val dataFacade = DataFacade(activity)
            dataFacade.schoolRepository.getCalendar(schoolId) { calendar: SchoolCalendar? ->
                if (calendar == null) {
                    // A null calendar shows the offline confirmation and opens no page.
                    activity?.showOfflineConfirmation()
                } else {
                    for (term in calendar.terms) {
                        // Term dates go through formatAppDate, while event and holiday dates are
                        // rewritten from "yyyy-MM-dd HH:mm:ss" to "dd-MMM-yyyy HH:mm". All of them
                        // are changed in place before the calendar is handed on.
                        term.termEnd = Utils.formatAppDate(term.termEnd)
                        term.termStart = Utils.formatAppDate(term.termStart)
                    }
                    for (event in calendar.events) {
                        event.fromDate = Utils.formatDate(event.fromDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                        event.toDate = Utils.formatDate(event.toDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                    }
                    for (event in calendar.holidays) {
                        event.fromDate = Utils.formatDate(event.fromDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                        event.toDate = Utils.formatDate(event.toDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                    }
                    val fragment = ManageCalendarFragment()
                    val bundle = Bundle()
                    // The reformatted calendar goes to ManageCalendarFragment as a Parcelable
                    // argument under the key "SchoolCalendar".
                    bundle.putParcelable("SchoolCalendar", calendar)
                    fragment.arguments = bundle
                    HomeScreen.homeScreen?.loadPage(fragment, "School")
                }
            }
            loader?.dismiss()
        }
    }
    /**
     * Builds a modal dialog from the assess_learner_step3 layout that shows a heading plus an
     * optional duration and due date; it can only be closed with its close button.
     */
    private fun showScheduleDialog(
        fromDate: String?,
        dueDate: String?,
        txtHeading: String
    ) {
        val inflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.assess_learner_step3, null)
        val dialog = Dialog(requireActivity())
        val btnScheduleClose = view.findViewById<Button>(za.org.zalvatro.giraffe.R.id.btnClose)
        val tvSchoolOpen = view.findViewById<TextView>(R.id.tv_schedule_open)
        val tvDuration = view.findViewById<TextView>(R.id.tv_duration)
        val tvDueDate = view.findViewById<TextView>(R.id.tv_due)

        // The duration and due lines are cleared only when both dates are empty; if just one is
        // empty, the format strings are still filled.
        if (fromDate.isNullOrEmpty() && dueDate.isNullOrEmpty()){
            tvDuration.text = ""
            tvDueDate.text = ""
        }else{
            tvDuration.text = getString(R.string.schedule_duration, fromDate, dueDate)
            tvDueDate.text = getString(R.string.inventory_schedule_due, dueDate)
        }
        tvSchoolOpen.text = "$txtHeading"

        btnScheduleClose.setOnClickListener { dialog.dismiss() }
        val lp = WindowManager.LayoutParams()
        val window = dialog.window
        // Starts from the window's current attributes so that only width, height and gravity
        // change.
        lp.copyFrom(window?.attributes)
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        // Back presses and outside touches do not dismiss the dialog, so btnClose is the only way
        // out.
        dialog.setCancelable(false)
        dialog.window?.attributes = lp
        // Runs after the attributes are applied, so the height becomes WRAP_CONTENT: the dialog
        // ends up full width and as tall as its content.
        dialog.window?.setLayout(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        dialog.show()
    }
}
