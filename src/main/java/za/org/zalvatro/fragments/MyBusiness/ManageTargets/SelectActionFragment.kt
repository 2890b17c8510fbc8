/*
 * Shows a menu of four target actions and gates annual target input on a calendar window. When the
 * view is created, DataManager's calendar events are filtered to annual-target periods whose dates
 * enclose today. The latest-starting match is kept in CalendarEvent, and IsAnnualTargetWindowOpen
 * and the input button's text colour are set from it. Clicks then read that state: annual input
 * shows a schedule dialog and loads InputTargetFragment only when the window is open. The other
 * three buttons open input or view screens for the current or next year through HomeScreen.
 */
package za.org.zalvatro.fragments.MyBusiness.ManageTargets

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import java.util.ArrayList
import java.util.Calendar

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.SchoolEvent
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.CalendarEvent

class SelectActionFragment : Fragment(), View.OnClickListener {
    /**
     * Holds the latest-starting open annual window once onViewCreated finds one; otherwise it
     * stays the default instance, whose dates onClick checks for null or empty before showing
     * them.
     */
    private var CalendarEvent: CalendarEvent? = CalendarEvent()
    /**
     * Assigned in onViewCreated and read with !! in onClick, so it must be non-null when a button
     * is clicked; false means closed.
     */
    private var IsAnnualTargetWindowOpen: Boolean? = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ):
            View? {
        return inflater.inflate(R.layout.fragment_manage_targets, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All four buttons share this fragment as listener, and onClick tells them apart by view
        // id.
        requireView().findViewById<Button>(R.id.btnInputAnnualTargets).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnInputMonthlyTargets).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnViewAnnualTargets).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnViewMonthlyTargets).setOnClickListener(this)

        // check the manage targets school event and disable element -> set boolean true/ false

        // get list matching annual target period
        // if empty it is closed and disable -> set boolean false
        // else check the dates
        // if today is after the toDate disable -> set boolean false
        // else enable -> set boolean true

        // Annual target periods that contain today
        val now = Utils.today().toDate()
        // Collects every annual-target period whose range includes now, with both bounds
        // inclusive, comparing milliseconds after formatAppDate and toDate parse the stored
        // strings.
        var managetargetswindow: ArrayList<CalendarEvent> = ArrayList()
        for (m2: CalendarEvent in DataManager.calendarEventsList) {
            if (m2.event_type_id == SchoolEvent.MANAGE_ANNUAL_TARGETS_PERIOD.apply()) {
                if (now.timeInMillis >= (Utils.formatAppDate(m2?.fromDate.toSafeString())).toDate().timeInMillis) {
                    if (now.timeInMillis <= (Utils.formatAppDate(m2?.toDate.toSafeString())).toDate().timeInMillis) {
                        managetargetswindow.add(m2)
                    }
                }
            }
        }
        if (managetargetswindow.isNotEmpty()) {

            // Sorting ascending by start and taking the last element picks the latest-starting
            // period when several overlap; windows starting in January and March that are both
            // open yield the March one.
            val mylist = managetargetswindow.sortedBy { x -> (Utils.formatAppDate(x?.fromDate.toSafeString())).toDate() }
            CalendarEvent = mylist[mylist.count() - 1]

            val today = Utils.today().toDate()
            val startDate = (Utils.formatAppDate(CalendarEvent?.fromDate.toSafeString())).toDate()
            val endDate = (Utils.formatAppDate(CalendarEvent?.toDate.toSafeString())).toDate()

            if (today >= startDate && today <= endDate) {
                IsAnnualTargetWindowOpen = true
            } else {
                IsAnnualTargetWindowOpen = false
                requireView().findViewById<Button>(R.id.btnInputAnnualTargets).setTextColor(
                    resources.getColor(R.color.gray_color)
                )
            }
        } else {
            // With no matching period the window counts as closed, CalendarEvent keeps its earlier
            // value, and the input button text is greyed.
            IsAnnualTargetWindowOpen = false
            requireView().findViewById<Button>(R.id.btnInputAnnualTargets).setTextColor(
                resources.getColor(R.color.gray_color)
            )
        }

        // The annual target input is shown as enabled only when the schedule check above found it open
        if (IsAnnualTargetWindowOpen == true) {
            requireView().findViewById<Button>(R.id.btnInputAnnualTargets).setTextColor(
                resources.getColor(R.color.black_color)
            )
        }
    }

    override fun onClick(v: View?) {
        val fragment: Fragment?
        val c = Calendar.getInstance()
        // The year is read at click time: annual actions pass year + 1 and monthly actions pass
        // year, so a click during year Y sends Y + 1 for annual input.
        val year = c[Calendar.YEAR]

        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnInputAnnualTargets -> {
                // When closed, only the dialog appears and no page loads; it shows the window
                // dates if CalendarEvent has both, otherwise blank dates.
                if (!IsAnnualTargetWindowOpen!!) {
                    if (CalendarEvent!!.fromDate.isNullOrEmpty() || CalendarEvent!!.toDate.isNullOrEmpty()) {
                        showScheduleDialog("", "", "Manage Annual Target Window now closed")
                    } else {
                        showScheduleDialog(
                            Utils.formatAppDate(CalendarEvent?.fromDate.toSafeString()),
                            Utils.formatAppDate(CalendarEvent?.toDate.toSafeString()),
                            "Manage Annual Target Window now closed"
                        )
                    }
                } else {
                    showScheduleDialog(
                        Utils.formatAppDate(CalendarEvent?.fromDate.toSafeString()),
                        Utils.formatAppDate(CalendarEvent?.toDate.toSafeString()),
                        "Manage Annual Target Window now open"
                    )
                    // The dialog is shown before the page load, and InputTargetFragment receives
                    // next year under the key inputYear.
                    fragment = InputTargetFragment()
                    val data = Bundle()
                    data.putInt("inputYear", year + 1)
                    fragment!!.arguments = data
                    HomeScreen.homeScreen?.loadPage(fragment)
                }
            }

            // Monthly input skips the window check and always passes the current year.
            za.org.zalvatro.giraffe.R.id.btnInputMonthlyTargets -> {
                fragment = InputTargetFragment()
                val data = Bundle()
                data.putInt("inputYear", year)
                fragment.arguments = data
                HomeScreen.homeScreen?.loadPage(fragment)
            }

            // View screens use the key viewYear instead of inputYear.
            za.org.zalvatro.giraffe.R.id.btnViewAnnualTargets -> {
                fragment = ViewTargetsFragment()
                val data = Bundle()
                data.putInt("viewYear", year + 1)
                fragment.arguments = data
                HomeScreen.homeScreen?.loadPage(fragment)
            }

            za.org.zalvatro.giraffe.R.id.btnViewMonthlyTargets -> {
                fragment = ViewTargetsFragment()
                val data = Bundle()
                data.putInt("viewYear", year)
                fragment.arguments = data
                HomeScreen.homeScreen?.loadPage(fragment)
            }
        }
    }


    /**
     * Builds a non-cancelable dialog from the assess_learner_step3 layout with a heading and, when
     * dates are given, duration and due lines; only btnClose dismisses it.
     */
    private fun showScheduleDialog(
        schedule_START_DATE: String?,
        schedule_END_DATE: String?,
        txtHeading: String?
    ) {
        val layoutInflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = layoutInflater!!.inflate(
            R.layout.assess_learner_step3, null
        )
        // activity!! requires the fragment to be attached to an activity when this runs.
        val dialog = Dialog(activity!!)
        val btnClose = dialogView.findViewById<Button>(za.org.zalvatro.giraffe.R.id.btnClose)
        val tv_schedule_open = dialogView.findViewById<TextView>(R.id.tv_schedule_open)
        val tv_duration = dialogView.findViewById<TextView>(R.id.tv_duration)
        val tv_due = dialogView.findViewById<TextView>(R.id.tv_due)
        // The date lines are filled if either date is non-empty; when both are empty, both text
        // views are cleared.
        if (!schedule_START_DATE.isNullOrEmpty() || !schedule_END_DATE.isNullOrEmpty()) {
            tv_duration.text = getString(
                R.string.schedule_duration,
                schedule_START_DATE,
                schedule_END_DATE
            )
            tv_due.text = getString(R.string.annual_target_schedule_due, schedule_END_DATE)
        }
        else{
            tv_duration.text = ""
            tv_due.text =""
        }
        tv_schedule_open.text = txtHeading.toString()
        btnClose.setOnClickListener { dialog.dismiss() }
        // Copies the window's current attributes, then sets match-parent size and centre gravity;
        // the later setLayout call changes the height to wrap content.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(
            if (dialog.window != null) dialog.window!!.attributes else null
        )
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER
        // The title feature has to be requested before setContentView, as Dialog requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        dialog.setCancelable(false)
        if (dialog.window != null) dialog.window!!.attributes = lp
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.show()
    }

}
