/*
 * Runs a teacher assessment menu screen. When its view is created it first shows a schedule dialog
 * saying whether today falls inside a teacher assessment period, then wires its five buttons. The
 * run, progress and results buttons load the school's staff on a background thread and fill in
 * their lookup fields from DataManager lists. They then fetch questions and responses and open
 * AssessTeacherListFragment with a progress summary and option 1, 2 or 3. The staff list is shared
 * through DataManager.staffSearchResults, which fetchStaffs writes and fetchStaffAssessment reads,
 * so fetchStaffs must run first.
 */
package za.org.zalvatro.fragments.MyStaff.AssessTeacher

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
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.CalendarEvent
import za.org.zalvatro.data.models.StaffAssessment
import za.org.zalvatro.data.models.StaffAssessmentProgress

class AssessTeacherFragment : Fragment(), View.OnClickListener {

    /**
     * Starts as an empty CalendarEvent and is replaced in showScheduleDialog by the last
     * assessment period that covers today, if there is one.
     */
    private var calendarEvent: CalendarEvent? = CalendarEvent()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.assess_teacher, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The dialog is shown before the buttons are wired; it cannot be cancelled, so its Close
        // button is the only way to dismiss it.
        showScheduleDialog()

        requireView().findViewById<Button>(R.id.btnPreviewAssessment).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnRunTeacherAssessment).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btViewTeacherAssessmentProgress)
            .setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnViewTeacherAssessmentResults)
            .setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)




    }

    /**
     * The numbers passed to fetchStaffs reach AssessTeacherListFragment as the "option" argument:
     * 1 runs an assessment, 2 shows progress and 3 shows results.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnRunTeacherAssessment -> {
                fetchStaffs(1)
            }
            R.id.btViewTeacherAssessmentProgress -> {
                fetchStaffs(2)
            }
            R.id.btnViewTeacherAssessmentResults -> {
                fetchStaffs(3)
            }
            R.id.btnPreviewAssessment -> {
                fetchAssessmentAreas()
            }
            R.id.btnBack-> {
                this.activity?.onBackPressed()
            }
        }
    }

    private fun fetchStaffs(optionId: Int) {
       // Throws if the current school has no id, before any loader or thread is started.
       val schoolId = DataManager.schoolInstance.id!!

        val loader = activity?.showloader()
        thread {
            val dataFacade = DataFacade(activity)
            // Each lookup below takes the first list entry whose id matches; an id with no match
            // leaves that field null.
            dataFacade.staffRepository.findStaffs(schoolId) {
                //apply lookup data
                DataManager.staffSearchResults = it
                DataManager.staffSearchResults.forEach { staff ->

                    staff.role_type =
                        DataManager.staffPositionList.firstOrNull { e -> e.id == staff.role_type_id }
                    staff.employment_type =
                        DataManager.employeeTypeList.firstOrNull { e -> e.id == staff.employment_type_id }

                    staff.qualification_type =
                        DataManager.qualificationTypeList.firstOrNull { e -> e.id == staff.qualification_type_id }

                    staff.birth_race = DataManager.raceTypeList
                        .firstOrNull { e -> e.id == staff.birth_race_id }

                }

                    // The toast and the next step run on the UI thread, and fetchStaffAssessment
                    // then starts its own background thread.
                    activity?.runOnUiThread {
                    if (DataManager.staffSearchResults.isEmpty()) {
                        Toast.makeText(activity, "No staff record found", Toast.LENGTH_SHORT).show()
                    } else {
                        // Sorting happens only when the list is non-empty; fetchStaffAssessment
                        // reads this sorted list back from DataManager.
                        DataManager.staffSearchResults=DataManager.staffSearchResults.sortedBy { it.first_name }

                        fetchStaffAssessment(optionId)
                    }
                }
            }
            loader?.dismiss()
        }
    }
    private fun fetchAssessmentAreas(){
        val loader = activity?.showloader()
        thread {
            val dataFacade = DataFacade(activity)
            dataFacade.assessmentRepository.getStaffAssessmentAreas {
                val assessmentFragment = DevelopmentalAreasFragment()
                val bundle = Bundle()
                // The areas are handed over as a Parcelable array under the "assessment_areas" key
                // rather than through shared state.
                bundle.putParcelableArray("assessment_areas", it.toTypedArray())

                assessmentFragment.arguments=bundle

                HomeScreen.homeScreen?.loadPage(assessmentFragment, "Assessment")
            }
            loader?.dismiss()

        }
    }

    fun fetchStaffAssessment(optionId: Int) {
        val staffSearchResults= DataManager.staffSearchResults
        // Response lookups use string ids, so each staff id is converted with toSafeString.
        val staffIds = staffSearchResults.map { e -> e.id.toSafeString() }
        val loader = activity?.showloader()
        thread {
            val assessmentRepository = DataFacade(activity).assessmentRepository

            assessmentRepository
               .getStaffAssessmentQuestions(null){

                   val questions=it
                   assessmentRepository
                       .getStaffAssessmentResponses(null,staffIds){
                           // Only staff with at least one response are kept, so
                           // staffs_filtered is always empty.
                           val staffs=   DataManager.staffSearchResults.filter { staff ->
                               it.any { response -> staff.id==response.staff_id  }
                           }

                           // Each row counts every response carrying that staff id. For example, 7
                           // responses against 10 questions gives StaffAssessment(id, "First
                           // Last", 7, 10).
                           val staffAssessments= arrayListOf<StaffAssessment>()

                           staffs.forEach { staff ->
                               staffAssessments.add(StaffAssessment(
                                   staff.id,
                                   "${staff.first_name} ${staff.last_name}",
                                   it.count { assessment -> staff.id==assessment.staff_id},
                                   questions.size))
                           }

                           val progress= StaffAssessmentProgress(

                                staffs_assessed =staffAssessments, staffs_filtered =listOf(), total_questions =   questions.size  )


                           // The flag becomes true if any one staff member has answered every
                           // question. With 10 questions, a staff member with 10 responses sets
                           // it. With zero questions it never becomes true, because
                           // total_attempted must be greater than 0.
                           var isStaffAssessmentCompleted=false

                           progress.staffs_assessed.forEach { staff ->
                                if (staff.total_attempted > 0 && staff.total_attempted == questions.size)  {
                                    isStaffAssessmentCompleted = true
                                }
                           }

                           // option 3 shows results, which need at least one fully completed assessment
                           if(optionId== 3 && !isStaffAssessmentCompleted ){
                               this.activity?.runOnUiThread{
                                   Toast.makeText(activity, "No staff assessment record found", Toast.LENGTH_SHORT).show()
                               }
                           }else{

                                   // Options 1 and 2 always reach this branch; option 3 reaches it
                                   // only when the flag is true.
                                   val assessmentFragment = AssessTeacherListFragment()
                                   val bundle = Bundle()

                                   bundle.putInt("option", optionId)

                                   // The list fragment gets the progress summary and the full
                                   // question list through its arguments.
                                   bundle.putParcelable("assessment_progress", progress)

                                   bundle.putParcelableArray(
                                       "assessment_questions", questions.toTypedArray()
                                   )

                                   assessmentFragment.arguments = bundle

                                   HomeScreen.homeScreen?.loadPage(assessmentFragment, "Assessment")
                               }
                    }

            }
            loader?.dismiss()
        }
    }

    private fun showScheduleDialog() {
        // The cast and activity!! both throw if the fragment is not attached to an activity.
        val inflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.assess_learner_step3, null)
        val dialog = Dialog(activity!!)


        val btnClose = dialogView.findViewById<Button>(R.id.btnClose)
        val tv_schedule_open = dialogView.findViewById<TextView>(R.id.tv_schedule_open)
        val tv_duration = dialogView.findViewById<TextView >(R.id.tv_duration)
        val tv_due = dialogView.findViewById<TextView>(R.id.tv_due)


        val appCal = Utils.today().toDate()

        // Keeps only teacher assessment period events whose from and to dates, after formatting,
        // enclose today inclusively in milliseconds.
        val schedules =
            DataManager.calendarEventsList.filter { it.event_type_id == SchoolEvent.TEACHER_ASSESSMENT_PERIOD.apply() && (appCal.timeInMillis >= Utils.formatAppDate(it.fromDate.toSafeString()).toDate().timeInMillis && appCal.timeInMillis <= Utils.formatAppDate(it.toDate.toSafeString()).toDate().timeInMillis) }
        if (schedules.any()) {
            // When several periods overlap today, the last one in calendarEventsList wins.
            calendarEvent = schedules.last()
        }

        // Today is after the period's end, so the schedule is shown as closed and the duration and
        // due texts are cleared.
        if (Utils.today().toDate().timeInMillis > Utils.formatAppDate(calendarEvent!!.toDate).toDate().timeInMillis) {
            tv_schedule_open.setText(getString(R.string.schedule_closed))
            tv_duration.setText("")
            tv_due.setText("")
            btnClose.setOnClickListener {
                val preferences = UserPreference.instance(activity!!)
                // Every branch sets notifyAssessment to true when Close is pressed.
                with(UserPreference) { preferences.notifyAssessment = true }
                dialog.dismiss()
                // In both closed cases, Close also leaves the screen, so the assessment buttons
                // cannot be used.
                activity?.onBackPressed()
            }
        }
        else if (Utils.today().toDate().timeInMillis < Utils.formatAppDate(calendarEvent!!.fromDate).toDate().timeInMillis) {
            tv_schedule_open.setText(getString(R.string.schedule_closed))
            tv_duration.setText("")
            tv_due.setText("")

            btnClose.setOnClickListener {
                val preferences = UserPreference.instance(activity!!)
                with(UserPreference) { preferences.notifyAssessment = true }
                dialog.dismiss()
                activity?.onBackPressed()
            }
        }
        else {
            tv_schedule_open.setText(getString(R.string.schedule_open))
            // Only the open case fills in the period's start and end dates and the due date, using
            // formatted strings.
            tv_duration.setText(getString(R.string.schedule_duration, Utils.formatAppDate(calendarEvent!!.fromDate), Utils.formatAppDate(calendarEvent!!.toDate)))
            tv_due.setText(getString(R.string.schedule_due, Utils.formatAppDate(calendarEvent!!.toDate)))

            btnClose.setOnClickListener {
                val preferences = UserPreference.instance(activity!!)
                with(UserPreference) { preferences.notifyAssessment = true }
                // In the open case Close only dismisses the dialog and stays on this screen.
                dialog.dismiss()
            }
        }

        // The window attributes are copied first so that only width, height and gravity are
        // overridden.
        val lp = WindowManager.LayoutParams()
        val window = dialog.window
        lp.copyFrom(window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        dialog.setCancelable(false)
        dialog.window?.setAttributes(lp)
        // This final setLayout sets the height to WRAP_CONTENT after the MATCH_PARENT height set
        // above.
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }



}
