/*
 * Runs the staff menu screen: on view creation it clears shared DataManager state except the
 * school, shows the school name, wires the menu buttons and decides whether teacher assessment is
 * open today. That decision looks for a calendar event of type TEACHER_ASSESSMENT_PERIOD whose
 * date range covers today, and stores the result in two fields. onClick reads those fields later.
 * Each click resets DataManager again and hands a new page to HomeScreen.homeScreen.loadPage.
 * Viewing staff first loads, filters and sorts the school's staff on a worker thread and stores
 * them in DataManager.staffSearchResults.
 */
package za.org.zalvatro.fragments.MyStaff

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
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.SchoolEvent
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.CalendarEvent
import za.org.zalvatro.fragments.HomeFragment
import za.org.zalvatro.fragments.MyStaff.AssessTeacher.AssessTeacherFragment
import za.org.zalvatro.fragments.MyStaff.RegisterStaff.RegisterStaffStep1Fragment
import za.org.zalvatro.fragments.MyStaff.ViewStaff.ViewStaffStep1Fragment

class MyStaffFragment : Fragment(), View.OnClickListener {
    /**
     * Whether an assessment period covering today was found. onViewCreated sets it, and onClick
     * unwraps it with !!.
     */
    private var IsAssessLearner: Boolean? = false
    /**
     * Starts as a default-constructed event rather than null. onViewCreated replaces it only when
     * at least one open assessment period exists, and its dates are what the closed-schedule
     * dialog shows.
     */
    private var CalendarEvent: CalendarEvent? = CalendarEvent()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.my_staff, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The school is kept because this screen reads its name here and its id in fetchStaffs.
        DataManager.resetAllExceptSchool()
        requireView().findViewById<TextView>(R.id.tv_schoolname).text =
            DataManager.schoolInstance.name
        requireView().findViewById<Button>(R.id.btnRecordStaffAttendence)
            .setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnViewStaff)
            .setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnRegisterStaff)
            .setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnAssessTeacher)
            .setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.imgHome)
            .setOnClickListener(this)

        //get assessment date for today if any
        val currentDate = Utils.today().toDate();

        // Both ends are inclusive and compared in milliseconds, so a period running from day 1 to
        // day 10 matches when today is day 1 or day 10.
        val openAssessmentPeriods =
            DataManager.calendarEventsList.filter { s -> s.event_type_id == SchoolEvent.TEACHER_ASSESSMENT_PERIOD.apply() && currentDate.timeInMillis >= ((Utils.formatAppDate((s?.fromDate).toSafeString())).toDate().timeInMillis) && currentDate.timeInMillis <= ((Utils.formatAppDate((s?.toDate).toSafeString())).toDate().timeInMillis) }

        if (openAssessmentPeriods.isNotEmpty()) {
            // Sorting ascending by start date and taking last() picks the period that starts
            // latest when several overlap today.
            CalendarEvent = openAssessmentPeriods.sortedBy { s ->
                (Utils.formatAppDate(
                        (s?.fromDate).toSafeString()
                    )).toDate()
            }.last()

            //Audit period to be date inclusive fromDate --> toDate
            val today = Utils.today().toDate()
            val fromDate = (Utils.formatAppDate((CalendarEvent?.fromDate).toSafeString())).toDate()
            val toDate = (Utils.formatAppDate((CalendarEvent?.toDate).toSafeString())).toDate()
            // Outside the range, only the button text is grayed. The button stays clickable, and
            // onClick then shows the closed-schedule dialog instead of opening the assessment
            // page.
            if (today < fromDate || today > toDate) {
                IsAssessLearner = false
                requireView().findViewById<Button>(R.id.btnAssessTeacher)
                    .setTextColor(
                        resources.getColor(
                            R.color.gray_color
                        )
                    )
            } else {
                IsAssessLearner = true
            }
        } else {
            // No matching period, so the assess button shows the closed-schedule dialog.
            IsAssessLearner = false
            requireView().findViewById<Button>(R.id.btnAssessTeacher)
                .setTextColor(resources.getColor(R.color.gray_color))
        }

        // activity!! throws if the fragment is no longer attached to an activity.
        val sharedPreference = UserPreference.instance(activity!!)
        val lastSyncedAt = with(UserPreference) { sharedPreference.staffs_last_synced_at }
        // The last-synced label stays in its layout state unless a staff sync timestamp has been
        // stored.
        if (!lastSyncedAt.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvLastSyncedAt).text =
                getString(R.string.last_synced_on, with(UserPreference) { sharedPreference.staffs_last_synced_at })
            requireView().findViewById<TextView>(R.id.tvLastSyncedAt).visibility = View.VISIBLE
        }

    }

    override fun onClick(v: View?) {
        // Runs before every branch, so each flow starts without leftover staff or other
        // selections, only the school.
        DataManager.resetAllExceptSchool()
        when (v?.id) {
            R.id.btnRecordStaffAttendence -> {
                val recordStaffAttendespage =
                    za.org.zalvatro.fragments.MyStaff.RecordStaffAttendance.RecordAttendanceFragment()

                HomeScreen.homeScreen?.loadPage(recordStaffAttendespage)



            }

            R.id.btnAssessTeacher -> {
                //Assessment Switch
                //check the period of assessment and prevent while the period is not open
                if (!IsAssessLearner!!) {
                    if (CalendarEvent != null) {
                        showScheduleDialog(
                            Utils.formatAppDate((CalendarEvent?.fromDate).toSafeString()),
                            Utils.formatAppDate((CalendarEvent?.toDate).toSafeString())
                        )
                    } else {
                        showScheduleDialog("-", "-")
                    }
                } else {
                    val assessTeacherPage = AssessTeacherFragment()
                    HomeScreen.homeScreen?.loadPage(assessTeacherPage)
                }
            }

            R.id.btnViewStaff -> {
                fetchStaffs()
            }

            R.id.btnRegisterStaff -> {
                // Gives the shared staff record its own copy of the school before registration
                // begins, so the steps that follow have the school already set.
                val staff = DataManager.staffInstance
                staff.school = DataManager.schoolInstance.copy()

                val registerStaffPage = RegisterStaffStep1Fragment()
                HomeScreen.homeScreen?.loadPage(registerStaffPage, "Staff")
            }

            R.id.imgHome -> {
                HomeScreen.homeScreen?.loadPage(HomeFragment())
            }

	    else -> {}
        }
    }

    /**
     * Builds a non-cancellable dialog from the assess_learner_step3 layout; only its close button
     * dismisses it. The closed message is always set. A non-empty value in either date is enough
     * to fill both the duration and due lines; otherwise both lines are blanked.
     */
    private fun showScheduleDialog(startDate: String?, endDate: String?) {

        val inflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.assess_learner_step3, null)

        var dialog: Dialog? = null
        dialog = Dialog(activity!!)
        val btnok = view.findViewById<Button>(R.id.btnClose)
        val schedulelbl = view.findViewById<TextView>(R.id.tv_schedule_open)
        val durationLbl = view.findViewById<TextView>(R.id.tv_duration)

        val dueLbl = view.findViewById<TextView>(R.id.tv_due)
        if (!startDate.isNullOrEmpty() || !endDate.isNullOrEmpty()) {
            durationLbl.text =
                getString(R.string.schedule_duration, startDate, endDate)
            dueLbl.text = getString(R.string.schedule_due, endDate)
        } else {
            durationLbl.text = ""
            dueLbl.text = ""
        }

        schedulelbl.text = getString(R.string.schedule_closed)
        btnok.setOnClickListener {
            dialog.dismiss()
        }
        // Starts from the dialog window's current attributes and widens them to MATCH_PARENT. The
        // later setLayout call changes the height to WRAP_CONTENT, so the final window is full
        // width and as tall as its content.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog?.window?.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER
        // The title bar must be removed before setContentView.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setContentView(view)
        dialog?.setCancelable(false)
        dialog?.window?.attributes = layoutParams
        dialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )


        dialog?.show()

    }

    /**
     * school.id!! throws before the loader appears if the selected school has no id.
     */
    private fun fetchStaffs() {
        val school = DataManager.schoolInstance
        val schoolID = school.id!!

        // The loader is shown on the UI thread and dismissed from the worker thread once
        // findStaffs returns.
        val dialog: Dialog? = activity?.showloader()

        thread(start = true) {
            DataFacade(activity).staffRepository.findStaffs(schoolID) {

                // only active, permanent staff
                val learnerStaffs =
                    it.filter { c -> c.is_active == true.toInt() && c.is_temporary == false.toInt() }

                // The sort is case-insensitive on first name, and the result is stored in shared
                // DataManager state before the results page is loaded.
                DataManager.staffSearchResults = learnerStaffs.sortedBy { o -> o.first_name.toLowerCase() }
                if (DataManager.staffSearchResults.isEmpty()) {
                    // The Toast is posted with runOnUiThread because this code runs off the main
                    // thread. If the fragment has no activity, nothing is shown.
                    activity?.runOnUiThread(java.lang.Runnable {
                        Toast.makeText(
                            activity,
                            "No staff record found",
                            Toast.LENGTH_SHORT
                        ).show()
                    })
                } else {
                    val searchResultsPage = ViewStaffStep1Fragment()
                    HomeScreen.homeScreen?.loadPage(searchResultsPage, "Staff")
                }
            }

            dialog?.dismiss()
        }
    }
}
