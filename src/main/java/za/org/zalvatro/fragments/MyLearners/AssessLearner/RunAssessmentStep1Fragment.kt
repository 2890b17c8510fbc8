/*
 * Shows the current learner assessment schedule in a modal dialog as soon as the view exists, then
 * offers two routes onward. Individual opens RunAssessmentStep2Fragment with an empty argument
 * bundle. Development loads the learner assessment areas on a worker thread, appends a
 * Competencies area and opens DevelopmentalAreasFragment with read_only false and no age group id.
 * The dialog reads the shared DataManager.calendarEventsList and picks an assessment period that
 * spans today, then shows its dates and a pending, closed or open message. Both routes navigate
 * through HomeScreen.homeScreen and do nothing when it is null.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

import android.annotation.SuppressLint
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
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.SchoolEvent
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentArea

class RunAssessmentStep1Fragment : Fragment(), View.OnClickListener {
    /**
     * This list is replaced, not added to, on each Development tap, so repeated taps never stack
     * up more than one Competencies entry.
     */
    var AssessmentAreaData: MutableList<AssessmentArea> = mutableListOf()
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.run_assessment_step1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dialog is not cancelable, so it covers this screen until its Close button is
        // pressed.
        showScheduleDialog()

        view.findViewById<Button>(R.id.btnIndividual).setOnClickListener(this)
        view.findViewById<Button>(R.id.btnDevelopment).setOnClickListener(this)
        view.findViewById<Button>(R.id.btnBack).setOnClickListener(this)

    }

    @SuppressLint("NonConstantResourceId")
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnBack -> {
                activity?.onBackPressed()
            }
            R.id.btnDevelopment -> {
                fetchAssessmentAreas()
            }
            R.id.btnIndividual -> {
                val fragmentTransaction = RunAssessmentStep2Fragment()
                val arguments = Bundle()
                fragmentTransaction.arguments = arguments
                HomeScreen.homeScreen?.loadPage(fragmentTransaction, "Assessment")
            }
        }
    }


    private fun fetchAssessmentAreas() {
        val dialog: Dialog? = activity?.let { it.showloader() }
        thread {
            DataFacade(activity).assessmentRepository.getLearnerAssessmentAreas { assessmentAreas ->

                AssessmentAreaData = assessmentAreas.toMutableList()
                AssessmentAreaData.add(AssessmentArea(0, "Competencies", 1, "Learner Assessment Template"))

                val fragmentTransaction = DevelopmentalAreasFragment()
                val arguments = Bundle()
                // Unlike step 0, no age_group_id is put in the bundle and editing is allowed.
                arguments.putBoolean("read_only", false)
                arguments.putParcelableArray("assessment_areas", AssessmentAreaData.toTypedArray())
                fragmentTransaction.arguments = arguments
                activity?.runOnUiThread { HomeScreen.homeScreen?.loadPage(fragmentTransaction, "Assessment") }
            }
            dialog?.dismiss()
        }
    }
    private fun showScheduleDialog() {
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.assess_learner_step3, null)

        val dialog = Dialog(activity!!)
        val buttonClose = popupView.findViewById<Button>(R.id.btnClose)
        val scheduleOpen = popupView.findViewById<TextView>(R.id.tv_schedule_open)
        val duration = popupView.findViewById<TextView>(R.id.tv_duration)
        val due = popupView.findViewById<TextView>(R.id.tv_due)

        // Today is compared by timeInMillis against each event's from and to dates with strict
        // less-than and greater-than, so both ends are inclusive: an event whose toDate parses to
        // the same instant as today still matches.
        val selectedDate = Utils.today().toDate()
        // learner assessment periods that include today
        val datelist =
                DataManager.calendarEventsList
                        .filter { s ->
                            s.event_type_id == SchoolEvent.LEARNER_ASSESSMENT_PERIOD.apply() &&
                                    when {
                                        selectedDate.timeInMillis <
                                                Utils.formatAppDate(s?.fromDate.toSafeString()).toDate().timeInMillis ->
                                            false
                                        selectedDate.timeInMillis >
                                                Utils.formatAppDate(s?.toDate.toSafeString()).toDate().timeInMillis ->
                                            false
                                        else -> true
                                    }
                        }

        // No dialog is shown when no assessment period includes today. With
        // several matches, the last one in calendarEventsList order wins.
        val latest = datelist.lastOrNull() ?: return

        // The duration is set before the branch below, so it is filled in every case, including
        // when a date is empty.
        duration.text = getString(
                R.string.schedule_duration, Utils.formatAppDate(latest.fromDate),
                Utils.formatAppDate(latest.toDate)
        )

        when {
            // A missing date is checked first, so an empty toDate never reaches the closed
            // comparison below; `or` evaluates both sides.
            latest.fromDate.isNullOrEmpty() or latest.toDate.isNullOrEmpty() -> {
                scheduleOpen.text = getString(R.string.schedule_pending)
                buttonClose.setOnClickListener { dialog.dismiss() }
            }
            // The period counts as closed when today is later than its end date; otherwise it is
            // reported as open.
            Utils.today().toDate().timeInMillis >
                    Utils.formatAppDate(latest.toDate).toDate().timeInMillis -> {
                scheduleOpen.setText(R.string.schedule_closed)
                buttonClose.setOnClickListener {
                    dialog.dismiss() }
            }
            else -> {
                scheduleOpen.text = getString(R.string.schedule_open)

                buttonClose.setOnClickListener { dialog.dismiss() }
            }
        }
        due.text = getString(R.string.schedule_due, Utils.formatAppDate(latest.toDate))

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window?.attributes)
        layoutParams.width = WindowManager.LayoutParams.FILL_PARENT
        layoutParams.height = WindowManager.LayoutParams.FILL_PARENT
        layoutParams.gravity = Gravity.CENTER
        // This must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(popupView)
        // This blocks dismissal by the back key or an outside touch, so the Close listener set in
        // each branch above is the only way out.
        dialog.setCancelable(false)

        dialog.window?.attributes = layoutParams

        // This runs after the attributes are assigned, so the final window is full width but only
        // as tall as its content, not the full height set above.
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)

        dialog.show()
    }
}
