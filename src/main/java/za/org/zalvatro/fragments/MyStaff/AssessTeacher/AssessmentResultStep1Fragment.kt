/*
 * Shows one staff member's teacher-assessment result: a percentage for each development area, an
 * overall score, and buttons to finish or share. When the view is created, the responses passed in
 * the arguments are scored and grouped into area summaries for the list. At the same time a
 * background request checks whether the result was already shared and sets the share button to
 * match. Tapping an area writes that area's responses into the same arguments bundle and opens the
 * second result step with it. Submit either goes back in read-only mode or opens a completion
 * dialog. Share saves a shared record and then shows a confirmation dialog that disables the
 * button.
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
import android.view.WindowManager.LayoutParams
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE
import androidx.recyclerview.widget.RecyclerView

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.AssessmentType
import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.common.CurrentUser
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentAreaSummary
import za.org.zalvatro.data.models.DevelopmentAreaKey
import za.org.zalvatro.data.models.SharedAssessmentResponse
import za.org.zalvatro.holders.TeacherAssessmentResultViewHolder

class AssessmentResultStep1Fragment : Fragment(), View.OnClickListener {
    /**
     * Each of these getters looks the view up again on every access through requireView, so they
     * may only be read between onCreateView and onDestroyView; outside that window requireView
     * throws.
     */
    private val btnSubmit get() = requireView().findViewById<Button>(R.id.btnSubmit)
    private val btnShare get() = requireView().findViewById<Button>(R.id.btnShare)
    private val txtComments get() = requireView().findViewById<EditText>(R.id.txtComments)
    private val tvComments get() = requireView().findViewById<TextView>(R.id.tvComments)
    private val tvTeacherName get() = requireView().findViewById<TextView>(R.id.tvTeacherName)
    private val tv_assessment_date get() = requireView().findViewById<TextView>(R.id.tv_assessment_date)
    private val tv_overall_score get() = requireView().findViewById<TextView>(R.id.tv_overall_score)
    private val tv_line get() = requireView().findViewById<View>(R.id.tv_line)
    private val btn_show_not_assessed_message get() = requireView().findViewById<TextView>(R.id.btn_show_not_assessed_message)
    private val rvList get() = requireView().findViewById<RecyclerView>(R.id.rvList)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.assessment_result_step1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        databind()
        // staff_id must be present in the arguments, or the !! throws. databind runs first, so the
        // share button's visibility is already set before the fetch callback changes its text and
        // enabled state.
        fetchAssessmentResults(arguments?.getString("staff_id")!!)

        btnSubmit.setOnClickListener(this)
        btnShare.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnSubmit -> {
                // In read-only mode databind relabels this button as Back, so it just leaves the
                // screen instead of opening the completion dialog.
                if (arguments?.getBoolean("read_only") == true) {
                    activity?.onBackPressed()
                } else {
                    saveAssessmentSummary()
                }
            }
            R.id.btnShare -> {
                // Sharing only happens when the flavor check returns this value; databind hides
                // the button under the same check.
                if (BuildFlavor.GIRAFFE.apply() == "giraffe") {
                    saveShareAssessment()
                }
            }
        }
    }


    private fun databind() {
        arguments?.run {
            if (getBoolean("read_only")) {
                txtComments.visibility = View.GONE
                tvComments.visibility = View.VISIBLE
                btnSubmit.text = getString(R.string.back)
            }
        }
        if (BuildFlavor.GIRAFFE.apply() != "giraffe") {
            btnShare.visibility = View.GONE
        }

        // This runs after the read-only block, so both comment views end up hidden in either mode,
        // and the comment text set into them further down is not displayed.
        txtComments.visibility = View.GONE
        tvComments.visibility = View.GONE

        // The arguments must hold an assessment_responses array; if the key is missing, the cast
        // of null to a non-null List throws.
        val responses = arguments?.getParcelableArray("assessment_responses")
            ?.toMutableList() as List<za.org.zalvatro.data.models.AssessmentResponse>

        val teacher = DataManager.staffSearchResults.find { it.id == arguments?.getString("staff_id") }

        val markMap = mapOf(
            getString(R.string.excellent) to 3,
            getString(R.string.proficient) to 2,
            getString(R.string.needs_improvement) to 1,
            getString(R.string.not_satisfactory) to 0
        )

        // Each response's text is matched against the localized rating strings, so a response
        // scores only if it holds exactly one of these four strings in the current locale; any
        // other value scores 0. The marks are written onto the response objects themselves, which
        // are later handed to step 2.
        responses.forEach { it.marks = markMap[it.response] ?: 0 }

        val grouped = responses.groupBy { DevelopmentAreaKey(it.development_area_id, it.development_area_name) }

        val staffSummary: List<AssessmentAreaSummary> = grouped.map { entry ->
            val totalCount = entry.value.size
            val totalScore = entry.value.sumBy { it.marks }
            AssessmentAreaSummary(
                development_area_id = entry.key.id,
                development_area_name = entry.key.name,
                total_percentage = ((totalScore.toFloat() / (totalCount * 3).toFloat()) * 100).toInt()
            )
        }
        // If no staff search result matches staff_id, teacher is null and the label reads "null
        // null".
        tvTeacherName.text = "${teacher?.first_name} ${teacher?.last_name}"
        // The displayed date is today's date from Utils, not a date taken from the responses.
        tv_assessment_date.text = Utils.today()
        tvComments.text = arguments?.getString("assessment_comment")
        txtComments.setText(arguments?.getString("assessment_comment"))

        // This is an unweighted mean of the area percentages, so an area with few questions counts
        // as much as a large one; areas at 66 and 50 give 58. With no responses the list is empty,
        // average() is NaN, and toInt turns that into 0.
        val score = staffSummary.map { it.total_percentage }.average().toInt()
        // Single digits get a leading zero, so 5 shows as "05%". A score of 0 becomes "00", which
        // the check below treats as not assessed and shows as "0%".
        val score2 = "$score".padStart(2, '0')

        tv_overall_score.text = "${score2}%"
        if (score2 == "00") {
            tv_overall_score.text = "0%"
            tv_line.visibility = View.VISIBLE
            btn_show_not_assessed_message.visibility = View.VISIBLE
            btn_show_not_assessed_message.text = "You have not yet been assessed"
        } else {
            tv_line.visibility = View.GONE
            btn_show_not_assessed_message.visibility = View.GONE
        }

        rvList.adapter =
            object : RecyclerViewAdapter<AssessmentAreaSummary>(staffSummary) {
                override fun getLayoutId(position: Int, obj: AssessmentAreaSummary): Int {
                    return R.layout.run_teacher_assessment_list_item2
                }

                override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                    return TeacherAssessmentResultViewHolder(view)
                }
                override fun onItemClick(position: Int, v: View, obj: AssessmentAreaSummary) {
                    // Only the tapped area's responses, already carrying their marks, go to the
                    // breakdown screen.
                    val token = responses.filter { it.development_area_id == obj.development_area_id }
                    fetchAssessmentBreakup(token, obj.development_area_id, obj.development_area_name)
                }

            }
    }

    private fun saveShareAssessment() {

        // Builds a shared-result record for the teacher template, with the current user's role as
        // the sharer, and saves it on a worker thread. The confirmation dialog is shown on the UI
        // thread from the save callback, and only while the activity is still attached.
        val staffId = arguments?.getString("staff_id")
        val staffResponse =
            SharedAssessmentResponse(
                template_id = AssessmentType.TEACHER.apply(),
                teacher_id = staffId,
                shared_by = CurrentUser.role_id
            )

        // share the assessment result for this staff member
        val dialog = activity?.run { showloader(this) }
        thread {
            DataFacade(activity).assessmentRepository.saveSharedStaffAssessment(staffResponse) {
                activity?.run {
                    runOnUiThread { showAssessmentSharedConfirmationDialog() }
                }

            }

            dialog?.dismiss()

        }

    }

    private fun fetchAssessmentBreakup(
        responses: List<za.org.zalvatro.data.models.AssessmentResponse>,
        developmentAreaId: Int,
        developmentAreaName: String
    ) {

        val fragment = AssessmentResultStep2Fragment()

        // These keys are written into this fragment's own arguments bundle, which is then handed
        // to the next fragment as it is. Both fragments therefore share one bundle, and step 2
        // also sees staff_id, read_only and the other original keys.
        arguments?.putParcelableArray(
            "staff_assessment_responses_by_area",
            responses.toTypedArray()
        )
        arguments?.putInt("filter_area", developmentAreaId)
        arguments?.putString("filter_area_name", developmentAreaName)
        fragment?.arguments = arguments

        // Navigation only happens when the HomeScreen instance is set; otherwise the tap has no
        // visible effect.
        HomeScreen.homeScreen?.run {
            loadPage(fragment, "Assessment")
        }

    }

    private fun saveAssessmentSummary() {
        // No data is written here; this only opens the completion dialog.
        showConfirmationDialog()

    }

    private fun showConfirmationDialog() {

        val layoutParams: LayoutParams? = null
        val inflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.assess_learner_step9, null)
        // activity!! requires the fragment to be attached when the dialog is built.
        val d = Dialog(activity!!)
        val d_btnClose = view.findViewById<Button>(R.id.btnClose)
        val d_btnAnother = view.findViewById<Button>(R.id.btnAnother)
        val messageTextView = view.findViewById<TextView>(R.id.tv_message)
        val teacher =
            DataManager.staffSearchResults.find { it.id == arguments?.getString("staff_id") }
        val teacherName = "${teacher?.first_name} ${teacher?.last_name}"
        messageTextView.text = getString(R.string.assessment_complete_for_learner, "$teacherName".trim())
        d_btnAnother.text = getString(R.string.assess_another_teacher)
        d_btnAnother.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                d.dismiss()
                activity?.supportFragmentManager?.popBackStack(4,POP_BACK_STACK_INCLUSIVE)
            }
        })
        d_btnClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                d.dismiss()
                // An inclusive pop removes the most recent back-stack entry named "Assessment"
                // together with every entry above it.
                activity?.supportFragmentManager?.popBackStack("Assessment", POP_BACK_STACK_INCLUSIVE)
            }
        })
        val dialogLayoutParams = LayoutParams()
        // Starts from the dialog window's current attributes; the null fallback is used only when
        // there is no window.
        dialogLayoutParams.copyFrom(d.window?.attributes ?: layoutParams)
        dialogLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialogLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialogLayoutParams.gravity = Gravity.CENTER
        d?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d?.setContentView(view)
        // The dialog is not cancelable, so it closes only through its buttons.
        d?.setCancelable(false)
        d?.window?.attributes = dialogLayoutParams
        // This runs after the attributes are applied, so the dialog keeps the full width but its
        // height becomes wrap-content instead of full height.
        d?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        d?.show()
    }

    /**
     * Uses the same dialog layout as the completion dialog, but shows the shared message and
     * leaves only the Close button visible.
     */
    internal fun showAssessmentSharedConfirmationDialog() {
        val layoutParams: LayoutParams? = null
        val inflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.assess_learner_step9, null)
        val d = Dialog(activity!!)
        val d_btnClose = view.findViewById<Button>(R.id.btnClose)
        val d_btnAnother = view.findViewById<Button>(R.id.btnAnother)
        val messageTextView = view.findViewById<TextView>(R.id.tv_message)
        val teacher =
            DataManager.staffSearchResults.find { it.id == arguments?.getString("staff_id") }
        val teacherName = "${teacher?.first_name} ${teacher?.last_name}"
        messageTextView.text = getString(R.string.assessment_shared_message, "$teacherName".trim())
        d_btnAnother.text = getString(R.string.assess_another_teacher)
        d_btnAnother.visibility = View.GONE

        d_btnClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // Closing puts the share button in the same used state that fetchAssessmentResults
                // sets when a shared record already exists.
                btnShare.text = "Result Shared"
                btnShare.isEnabled = false

                d.dismiss()

            }
        })
        val dialogLayoutParams = LayoutParams()
        dialogLayoutParams.copyFrom(d.window?.attributes ?: layoutParams)
        dialogLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialogLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialogLayoutParams.gravity = Gravity.CENTER
        d?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d?.setContentView(view)
        d?.setCancelable(false)
        d?.window?.attributes = dialogLayoutParams
        d?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        d?.show()
    }

    /**
     * Asks the repository for existing shared records for this staff member on a worker thread,
     * then updates the share button on the UI thread.
     */
    private fun fetchAssessmentResults(staff_id: String) {

        val dialog = activity?.run { showloader(this) }
        thread {
            DataFacade(activity).assessmentRepository.getSharedStaffAssessmentResponse(staff_id) {
                activity?.runOnUiThread {
                    // The fragment's view may be gone by the time the callback runs, and the
                    // button getters would then throw through requireView.
                    if (view == null) return@runOnUiThread
                    // An empty result means nothing has been shared yet, so sharing stays
                    // available.
                    if (it.isEmpty()) {
                        btnShare.isEnabled = true

                    } else {
                        btnShare.text = "Result Shared"
                        btnShare.isEnabled = false

                    }
                }
            }

            dialog?.dismiss()
        }
    }
}
