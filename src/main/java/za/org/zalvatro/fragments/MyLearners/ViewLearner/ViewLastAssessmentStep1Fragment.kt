/*
 * Shows the summary of a learner's last assessment: a score per development area, the completion
 * date, age group, class and name. It also loads and lets the user save a free-text comment for
 * the learner. The responses come from the fragment arguments and are scored and grouped in
 * databind. The learner found there is used later by the comment load and save, so databind must
 * run before getAssessmentComment. Tapping an area opens the per-area detail screen, the download
 * button opens the report screen, and saving shows a completion dialog whose buttons either leave
 * the assessment flow or start another one.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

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
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.AssessmentType
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.validateRequired
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentAreaSummary
import za.org.zalvatro.data.models.AssessmentComments
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.DevelopmentAreaKey
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.fragments.MyLearners.AssessLearner.LearnersListFragment
import za.org.zalvatro.holders.LearnerAssessmentResultViewHolder

/**
 * Holds the learner resolved in databind and the comment last loaded from the repository, so the
 * save can reuse that comment's id.
 */
class ViewLastAssessmentStep1Fragment : Fragment(), View.OnClickListener {

    var learner: Learner = Learner()
    var commentData: AssessmentComments = AssessmentComments()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_assessment_results_step3, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The arguments bundle must exist and hold "is_read_only", because a null result cannot be
        // cast to Boolean. Read-only mode locks the comment field and hides submit. Edit mode
        // keeps both and instead hides the note text and the view with id viewid.
        if (arguments?.getBoolean("is_read_only") as Boolean) {
            requireView().findViewById<EditText>(R.id.tv_comment).setEnabled(false)
            requireView().findViewById<TextView>(R.id.btnSubmit).setVisibility(View.GONE)
        } else {
            requireView().findViewById<EditText>(R.id.tv_comment).setEnabled(true)
            requireView().findViewById<TextView>(R.id.btnSubmit).setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.tv_note).setVisibility(View.GONE)
            requireView().findViewById<View>(R.id.viewid).setVisibility(View.GONE)
        }

        // The order matters: databind sets learner, and getAssessmentComment dereferences
        // learner.id with !! straight away.
        databind()
        getAssessmentComment(view)

        requireView().findViewById<TextView>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnSubmit).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnDownload).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()
            za.org.zalvatro.giraffe.R.id.btnSubmit ->
                if (formValid()) {
                    saveAssessmentComment()
        }
            za.org.zalvatro.giraffe.R.id.btnDownload ->
            openReport()
        }
    }

    /**
     * Passes the learner id, the comment as currently typed (saved or not) and the unchanged
     * response array on to the report screen in a new bundle.
     */
    private fun openReport() {
        val responses =
            arguments?.getParcelableArray("learner_assessment_responses")?.toMutableList() as List<AssessmentResponse>
        val leaner_id = arguments?.getString("learner_id")

        var report = ViewLastAssessmentReportFragment()
        val bundle = Bundle()
        bundle.putString("learner_id", leaner_id)
        bundle.putString("comment", requireView().findViewById<EditText>(R.id.tv_comment).getText().toString())
        bundle.putParcelableArray("learner_assessment_responses", responses.toTypedArray())
        report.arguments = bundle
        HomeScreen.homeScreen?.loadPage(report)
    }

    /**
     * Runs the required check against the comment field, using the shared "this field is required"
     * message as the error text.
     */
    private fun formValid(): Boolean {
        val etComment = requireView().findViewById<EditText>(R.id.tv_comment)
        return etComment.validate(getString(R.string.this_field_is_required)) { it.validateRequired() }
    }

    /**
     * Scores every response, groups the responses by development area and binds one summary row
     * per area, plus the header fields. It throws NullPointerException if the learner id is not in
     * DataManager.Factory.learnerSearchResults.
     */
    private fun databind() {
        val responses = arguments?.getParcelableArray("learner_assessment_responses")?.toMutableList() as
                List<AssessmentResponse>

        learner = DataManager.Factory.learnerSearchResults.find {
            it.id == arguments?.getString("learner_id")
        } ?: throw NullPointerException()

        val ageGroupInfo = DataManager.Factory.ageGroupInfoList.find { it.id == learner.age_group_id }
        val classInfo = DataManager.Factory.classInfoList.find { it.id == learner.class_id }

        //Giving marks
        val marks = mapOf(
            getString(R.string.yes) to 2,
            getString(R.string.developing) to 1,
            getString(R.string.no) to 0
        )
        // Marks are matched against localized strings, so the response text must equal the current
        // locale's yes, developing or no label. Any other text, or a null, scores 0.
        for (x in responses){
            x.marks = marks[x.response] ?: 0
        }

        // Group by development_area_id and include both id and name
        val groupedList = responses.groupBy {
            // The key holds both the id and the name, so two responses with the same id but
            // different names end up in separate groups.
            DevelopmentAreaKey(it.development_area_id, it.development_area_name)
        }

        // Convert grouped data to a summary list
        val summaryList = groupedList.map { (key, items) ->
            val totalMarks = items.sumBy { it.marks }

            // Calculate percentage (assuming max marks per item is 2)
            val maxMarks = items.size * 2
            // Each group has at least one item, so maxMarks is never zero. Example: three
            // responses of yes, developing and no give 3 of 6, which is 0.5, shown as 50. toInt
            // truncates, so 5 of 6 becomes 83.
            val percentage = ((totalMarks.toFloat() / maxMarks) * 100).toInt()

            AssessmentAreaSummary(
                key.id,
                key.name,
                percentage
            )
        }
        requireView().findViewById<TextView>(R.id.tv_completed_text).text = "Assessment Completed on"
        // The date shown is the created_at of the last response, in list order, that has a
        // non-empty created_at. It is not the latest timestamp.
        var date = ""
        if (responses.size != 0) {
            if ((responses.filter { !it.created_at.isNullOrEmpty() }).isNotEmpty()) {
                date =
                    ((responses.filter { !it.created_at.isNullOrEmpty() })?.last()?.created_at).toString()
            }
        }
        // With no responses, or none carrying a date, the header switches to "Assessment Not
        // Started", but formatAppDate is still called with the empty string.
        if (responses.size == 0 || date.isEmpty()) {
            requireView().findViewById<TextView>(R.id.tv_completed_text).text = "Assessment Not Started"
        }
        requireView().findViewById<TextView>(R.id.tv_date).text = Utils.formatAppDate(date)
        requireView().findViewById<TextView>(R.id.tv_age_group).text = ageGroupInfo?.label
        requireView().findViewById<TextView>(R.id.tv_class).text = classInfo?.name
        requireView().findViewById<TextView>(R.id.tv_learner_name).text = "${learner.first_name} ${learner.last_name}"

        val adapter = object : RecyclerViewAdapter<AssessmentAreaSummary>(summaryList) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return LearnerAssessmentResultViewHolder(view)
            }

            override fun getLayoutId(position: Int, obj: AssessmentAreaSummary): Int {
                return R.layout.assest_learner_screen_26_row
            }

            override fun onItemClick(position: Int, view: View, obj: AssessmentAreaSummary) {
                //call fetch for questions and answers
                val filteredList = responses.filter { it.development_area_id == obj.development_area_id }
                fetchAssessmentSummaryAreaWise(filteredList, obj.development_area_id, obj.development_area_name)
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rvResult).adapter = adapter
    }

    /**
     * Writes the area's responses, id and name into this fragment's own arguments bundle and hands
     * that same bundle to the step 2 fragment. Both fragments therefore share the bundle, and the
     * extra keys stay in this one's arguments.
     */
    private fun fetchAssessmentSummaryAreaWise(responsesAreaWise: List<AssessmentResponse>, areaId: Int, areaName: String){
        val fragment = ViewLastAssessmentStep2Fragment()
        arguments?.putParcelableArray("learner_assessment_responses_by_area", responsesAreaWise.toTypedArray())
        arguments?.putInt("filter_area", areaId)
        arguments?.putString("filter_area_name", areaName)
        fragment.arguments = arguments
        HomeScreen.homeScreen?.loadPage(fragment)
    }

    /**
     * Sends the comment with the id of the last loaded comment, or the default AssessmentComments
     * id if the load has not finished yet, and uses learner.id from databind.
     */
    private fun saveAssessmentComment() {
        var loader = getActivity()?.showloader()
        var assessmentTypePref = AssessmentType.LEARNER.apply()

        var comments = AssessmentComments(commentData.id, null, learner.id!!, null, requireView().findViewById<EditText>(R.id.tv_comment).text.toString())

        // The repository call runs off the main thread. Its callback posts the confirmation dialog
        // back to the UI thread, because views may only be touched there.
        thread(true) {
            DataFacade(getActivity()).assessmentRepository.saveAssessmentComment(comments ,assessmentTypePref){
                getActivity()?.runOnUiThread {
                    showConfirmationDialog()
                }
            }
            loader?.dismiss()
        }

    }

    /**
     * Fetches the stored learner comment with empty strings for the two middle parameters. The
     * callback replaces commentData and fills the comment field on the UI thread.
     */
    private fun getAssessmentComment(view:View) {
        var loader = getActivity()?.showloader()
        var assessmentTypePref = AssessmentType.LEARNER.apply()
        thread(true) {
            DataFacade(getActivity()).assessmentRepository.getAssessmentComment(learner.id!!, "", "", assessmentTypePref){
                getActivity()?.runOnUiThread {
                    commentData = it
                    val comment = view.findViewById<View>(za.org.zalvatro.giraffe.R.id.tv_comment) as EditText

                    println( commentData.comments);

                    if(commentData != null || comment != null)
                    {
                        // A null stored comment is shown as an empty field rather than the text
                        // "null".
                        comment.setText(commentData.comments ?:  "")
                    }
                }
            }
            loader?.dismiss()
        }
    }

    /**
     * Builds a full-width, non-cancelable dialog, so the user must leave it through one of its two
     * buttons.
     */
    internal fun showConfirmationDialog() {
        val inflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rootView = inflater.inflate(R.layout.assess_learner_step9, null)
        val empDialog = Dialog(getActivity()!!)
        //Setting listeners for button
        rootView.findViewById<Button>(za.org.zalvatro.giraffe.R.id.btnClose).setOnClickListener {
            empDialog.dismiss()
            // Pops back to and including the entry named "Assessment", removing every screen of
            // the assessment flow.
            activity?.supportFragmentManager?.popBackStack("Assessment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }

        rootView.findViewById<Button>(R.id.btnAnother).setOnClickListener {
            empDialog.dismiss()
            var fragment = LearnersListFragment()
            // Adds the learner's age group to the shared arguments (the !! requires it to be
            // non-null), so the learner list opens for the same group. The page is loaded under
            // the name "Assessment", the same name the close button pops to.
            arguments?.putInt("age_group_id", learner.age_group_id!!)
            fragment.arguments = arguments
            HomeScreen.homeScreen?.loadPage(fragment, "Assessment")
        }

        //Formatting view
        val dialogParams = WindowManager.LayoutParams()
        // Copies the window's current attributes first so only width, height and gravity change.
        // The setLayout call later narrows the height to wrap the content.
        dialogParams.copyFrom(empDialog.window?.attributes)
        dialogParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialogParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialogParams.gravity = Gravity.CENTER

        empDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        empDialog.setContentView(rootView)
        empDialog.setCancelable(false)

        //Making view resemble a custom Dialog
        empDialog.window?.attributes = dialogParams
        empDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        empDialog.show()

        // Set the dynamic message
        val selectedLearnerIds = getArguments()?.getStringArray("assessment_learners")?.distinct()
        val selectedLearners = DataManager.Factory.learnerSearchResults.filter { selectedLearnerIds?.contains(it.id) == true }
        val learnerNames = StringBuilder()
        for (selectedLearner in selectedLearners) {
            if (learnerNames.isNotEmpty()) {
                learnerNames.append(", ")
            }
            learnerNames.append("${selectedLearner.first_name} ${selectedLearner.last_name}".trim())
        }
        // The text is set after show(), which still works because rootView is the dialog's live
        // content view.
        rootView.findViewById<TextView>(R.id.tv_message).text = getString(R.string.assessment_complete_for_learner, learnerNames)

    }
}
