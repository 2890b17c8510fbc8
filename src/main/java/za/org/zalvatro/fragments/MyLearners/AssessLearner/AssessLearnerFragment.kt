/*
 * Shows an assessment menu of six buttons and sends each tap to a page through
 * HomeScreen.homeScreen.loadPage, or back for btnBack. On view creation it searches
 * DataManager.Factory.calendarEventsList for learner assessment periods covering today, stores the
 * chosen one in calendarEvent and sets isAssessLearner from it. Tapping the run button opens the
 * first run step only when that flag is true; otherwise showScheduleDialog builds a dialog
 * describing the open or closed assessment window. The calendarEvent field is shared state:
 * showScheduleDialog may replace it or fall back to whatever onViewCreated left there.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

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
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.SchoolEvent
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.CalendarEvent

class AssessLearnerFragment : Fragment(), View.OnClickListener {

    /**
     * Only ever set to true or false; onClick unwraps it with !!, and the false start means the
     * run button shows the dialog until onViewCreated decides otherwise.
     */
    private var isAssessLearner: Boolean? = false
    /**
     * An empty default, so showScheduleDialog can fall back to it when no period qualifies; its
     * null or empty dates then lead to the closed message.
     */
    private var calendarEvent: CalendarEvent = CalendarEvent()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.assess_learner, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val today = Utils.today().toDate()
        // Learner assessment periods that include today
        val assessmentPeriod = DataManager.Factory
            .calendarEventsList
            .filter { it.event_type_id == SchoolEvent.LEARNER_ASSESSMENT_PERIOD.apply() &&
                    today!!.timeInMillis >= Utils.formatAppDate(it.fromDate.toSafeString()).toDate()!!.timeInMillis &&
                    today.timeInMillis <= Utils.formatAppDate(it.toDate.toSafeString()).toDate()!!.timeInMillis
            }
        if(assessmentPeriod.isNotEmpty())
        {
            // Sorting by start date and taking the last picks the most recently started period,
            // e.g. of two periods starting 1 March and 10 March that both cover today, the 10
            // March one.
            calendarEvent = assessmentPeriod.sortedBy { Utils.formatAppDate(it.fromDate.toSafeString()).toDate() }.last()
            val fromDate = Utils.formatAppDate(calendarEvent.fromDate.toSafeString()).toDate()
            val toDate = Utils.formatAppDate(calendarEvent.toDate.toSafeString()).toDate()

            // Both bounds are inclusive, matching the filter above, so today equal to the start or
            // end date still counts as open.
            if(today!! < fromDate || today > toDate) {
                isAssessLearner = false
                // Graying is only visual; the listener is still attached below, so a tap opens the
                // schedule dialog instead of the run steps.
                requireView().findViewById<Button>(R.id.btnRunAssessment).setTextColor(resources.getColor(R.color.gray_color))
            } else {
                isAssessLearner = true
            }
        } else {
            isAssessLearner = false
            requireView().findViewById<Button>(R.id.btnRunAssessment).setTextColor(resources.getColor(R.color.gray_color))
        }

        requireView().findViewById<Button>(R.id.btnPrepareAssessment).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnPreviewAssessment).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnRunAssessment).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnViewAssessmentProgress).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnViewAssessmentResults).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Cleared on every tap, including back, so each page reached from this menu starts without
        // earlier learner search results.
        DataManager.Factory.learnerSearchResults = emptyList()

        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()
            za.org.zalvatro.giraffe.R.id.btnPrepareAssessment -> HomeScreen.homeScreen?.loadPage(PrepareAssessmentFragment())
            za.org.zalvatro.giraffe.R.id.btnRunAssessment -> if (isAssessLearner!!) HomeScreen.homeScreen?.loadPage(RunAssessmentStep1Fragment()) else showScheduleDialog()
            za.org.zalvatro.giraffe.R.id.btnPreviewAssessment -> HomeScreen.homeScreen?.loadPage(RunAssessmentStep0Fragment())
            za.org.zalvatro.giraffe.R.id.btnViewAssessmentProgress -> HomeScreen.homeScreen?.loadPage(ViewAssessmentProgressStep1Fragment())
            za.org.zalvatro.giraffe.R.id.btnViewAssessmentResults -> HomeScreen.homeScreen?.loadPage(ViewAssessmentResultsStep1Fragment())

        }
    }

    private fun showScheduleDialog() {
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.assess_learner_step3, null)
        val dialog = Dialog(activity!!)
        val btnClose = view.findViewById<Button>(za.org.zalvatro.giraffe.R.id.btnClose)

        val tvScheduleOpen = view.findViewById<TextView>(R.id.tv_schedule_open)
        val tvDuration = view.findViewById<TextView>(R.id.tv_duration)
        val tvDue = view.findViewById<TextView>(R.id.tv_due)

        val today = Utils.today().toDate()

        // Unlike onViewCreated, this keeps periods that have not ended yet, future ones included,
        // and last() takes list order rather than sorting by date.
        val calendarEvents = DataManager.Factory
            .calendarEventsList
            .filter { it.event_type_id == SchoolEvent.LEARNER_ASSESSMENT_PERIOD.apply() &&
                    today!!.timeInMillis <= Utils.formatAppDate(it.toDate.toSafeString()).toDate()!!.timeInMillis
            }
        // With no matching period, calendarEvent keeps the value from onViewCreated or its empty
        // default.
        if(calendarEvents.isNotEmpty()) {
            calendarEvent =
                calendarEvents.last()
        }

        val fromDate = calendarEvent.fromDate
        val toDate = calendarEvent.toDate

        // The window is shown as open only when both dates exist and today is on or before the end
        // date; a period that ended yesterday gives the closed message with blank duration and due
        // lines.
        if(!fromDate.isNullOrEmpty() && !toDate.isNullOrEmpty() && Utils.today().toDate()!!.timeInMillis <= Utils.formatAppDate(calendarEvent.toDate).toDate()!!.timeInMillis) {
            tvScheduleOpen.setText(R.string.schedule_open)
            tvDuration.text = getString(R.string.schedule_duration, Utils.formatAppDate(calendarEvent.fromDate),Utils.formatAppDate(calendarEvent.toDate))
            tvDue.text = getString(R.string.schedule_due, Utils.formatAppDate(calendarEvent.toDate))

            btnClose.setOnClickListener {
                dialog.dismiss()
            }
        } else {
                tvScheduleOpen.setText(R.string.schedule_closed)
                tvDuration.text = ""
                tvDue.text = ""

                btnClose.setOnClickListener {
                    dialog.dismiss()
                }
        }

        val layoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window?.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER
        // Must come before setContentView, since Android refuses window features once content has
        // been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        // Back presses and outside taps cannot close it; btnClose is the only way out, so both
        // branches above attach its listener.
        dialog.setCancelable(false)

        dialog.window?.attributes = layoutParams
        // Runs after the attributes are set, so the height becomes WRAP_CONTENT: the dialog spans
        // the full width but is only as tall as its content.
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.show()
    }
}
