/*
 * Lists staff members for the teacher assessment flow and, depending on the "option" argument,
 * lets the user start an assessment, see progress or open results. The fragment reads its
 * arguments bundle: the option, a StaffAssessmentProgress under "assessment_progress", and, for
 * option 3, the question array. It filters DataManager.Factory.staffSearchResults and binds the
 * rows through an anonymous RecyclerViewAdapter. Tapping a row or a "view results" label starts a
 * worker thread that shows a loader, queries DataFacade's assessmentRepository and passes a new
 * fragment to HomeScreen.homeScreen.loadPage.
 */
package za.org.zalvatro.fragments.MyStaff.AssessTeacher

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.data.models.StaffAssessmentProgress
import za.org.zalvatro.holders.RunTeacherAssessment

class AssessTeacherListFragment : Fragment(), View.OnClickListener{

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.assess_teacher_list, container, false)
    }

    /**
     * databind runs here rather than in onCreateView because it uses requireView to find the title
     * and list views, which only works once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        databind()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The back button hands off to the activity's own back handling instead of popping
            // this fragment directly.
            za.org.zalvatro.giraffe.R.id.btnBack -> {
                activity?.onBackPressed()
            }
        }
    }
    /**
     * Sets the title and fills the list from the arguments bundle. Option values other than 1 to 3
     * leave the layout's default title unchanged.
     */
    private fun databind() {
        // option: 1 = select a teacher to assess, 2 = assessment progress, 3 = assessment results
        val option = arguments?.getInt("option")
        when (option) {
            1 -> {
                val tvTitle = requireView().findViewById<TextView>(R.id.tvTitle)
                tvTitle.text = getString(R.string.please_select_the_teacher_you_want_to_assess)
            }
            2 -> {
                val tvTitle = requireView().findViewById<TextView>(R.id.tvTitle)
                tvTitle.text = getString(R.string.teacher_assessment_progress)
            }
            3 -> {
                val tvTitle = requireView().findViewById<TextView>(R.id.tvTitle)
                tvTitle.text = getString(R.string.teacher_assessment_result)
            }
        }

        // Role type ids of the staff that can be assessed
        val allowedRoles = setOf(1, 2, 3, 7)
        // The !! makes this throw if no StaffAssessmentProgress was stored under
        // "assessment_progress", for every option.
        val data = arguments?.getParcelable<StaffAssessmentProgress>("assessment_progress")!!

        // Keeps staff whose is_active equals true.toInt() and is_temporary equals false.toInt(),
        // with a role id in allowedRoles, then sorts them by first name. For example, an active,
        // permanent staff member with role_type_id 4 is dropped.
        var searchResults = DataManager.Factory.staffSearchResults.filter {
            it.is_active == true.toInt() && it.is_temporary == false.toInt() && it.role_type_id in allowedRoles
        }.sortedBy { it.first_name }

        // The results view lists only staff whose attempt count equals the number of questions
        // passed in. With 12 questions, someone with 11 attempts is left out.
        if (option == 3) {
            val questions = (arguments?.getParcelableArray("assessment_questions"))?.toMutableList() as List<AssessmentQuestion>
            searchResults = searchResults.filter { result -> data.staffs_assessed.any { it.staff_id == result.id && it.total_attempted == questions.size } }
        }

        val adapter = object : RecyclerViewAdapter<Staff>(searchResults) {
            // Only options 1 and 3 react to a row tap. In option 2, results open only through the
            // tvViewResults label set during binding.
            override fun onItemClick(position: Int, view: View, obj: Staff) {
                when (arguments?.getInt("option")) {
                    1 -> {
                        fetchAssessmentQuestions(obj.id!!)
                    }
                    3 -> fetchAssessmentResults(obj.id!!)
                }
            }

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return RunTeacherAssessment(view)
            }

            // Both note views are hidden at the start of every bind, so a recycled row does not
            // keep the visibility it had for another staff member.
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                val tvProgressNote = holder.itemView.findViewById<TextView>(R.id.tvProgressNote)
                val layoutProgressNote = holder.itemView.findViewById<LinearLayout>(R.id.layoutProgressNote)
                tvProgressNote.visibility = View.GONE
                layoutProgressNote.visibility = View.GONE
                val result = searchResults[position]
                // This is null when the staff member has no entry in staffs_assessed.
                val staffAssessmentData = data.staffs_assessed.find { it.staff_id == result.id }
                when (arguments?.getInt("option")) {
                    1 -> {
                        // The completion note appears only when the record's attempt count equals
                        // total_questions.
                        if (staffAssessmentData?.total_attempted == data.total_questions) {
                            tvProgressNote.visibility = View.VISIBLE
                            tvProgressNote.text = getString(R.string.assessment_complete)
                        }
                    }
                    2 -> {
                        val pbTotalQuestions = holder.itemView.findViewById<ProgressBar>(R.id.pb_total_questions)
                        val tvTotalQuestions = holder.itemView.findViewById<TextView>(R.id.tv_total_questions)
                        val tvViewResults = holder.itemView.findViewById<TextView>(R.id.tv_view_results)
                        // The label's original text colours are cached in a view tag on the first
                        // bind. Later binds of the recycled row can then restore them after the
                        // red pending colour was applied.
                        if (tvTotalQuestions.getTag(R.id.tv_total_questions) == null) {
                            tvTotalQuestions.setTag(R.id.tv_total_questions, tvTotalQuestions.textColors)
                        }
                        val defaultTextColors = tvTotalQuestions.getTag(R.id.tv_total_questions) as ColorStateList
                        // There are three cases. No attempts shows pending in red with zero
                        // progress. All questions attempted shows complete at 100 with a results
                        // link. Anything in between shows a partial percentage.
                        if (staffAssessmentData == null || staffAssessmentData.total_attempted == 0) {
                            pbTotalQuestions.progress = 0
                            tvTotalQuestions.text = getString(R.string.assessment_pending)
                            tvTotalQuestions.setTextColor(Color.parseColor("#ED1C24"))
                            tvViewResults.visibility = View.GONE
                        } else if (staffAssessmentData.total_attempted == data.total_questions) {
                            pbTotalQuestions.setProgress(100)
                            tvTotalQuestions.text = getString(R.string.assessment_complete)
                            tvTotalQuestions.setTextColor(defaultTextColors)
                            tvViewResults.visibility = View.VISIBLE
                            tvViewResults.setOnClickListener {
                                fetchAssessmentResults(result.id!!)
                            }
                        } else {
                            // For example, 3 of 8 attempted gives 3 / 8 = 0.375, times 100 = 37.5,
                            // which toInt truncates to 37.
                            pbTotalQuestions.setProgress(((staffAssessmentData.total_attempted.toFloat() / data.total_questions!!.toFloat()) * 100).toInt())
                            // This produces text such as the ongoing string followed by "3/8
                            // completed".
                            tvTotalQuestions.text = "${getString(R.string.assessment_ongoing)} ${staffAssessmentData.total_attempted}/${data.total_questions} completed"
                            tvTotalQuestions.setTextColor(defaultTextColors)
                            tvViewResults.visibility = View.GONE
                        }
                        layoutProgressNote.visibility = View.VISIBLE
                    }
                    3 -> {
                        if (staffAssessmentData?.total_attempted == data.total_questions) {
                            tvProgressNote.visibility = View.VISIBLE
                            // The date appended is Utils.today() at bind time, not a value taken
                            // from the assessment record.
                            tvProgressNote.text = getString(R.string.assessment_complete) + " on ${Utils.today()}"
                        }
                    }
                }
            }

            // Every row uses the same item layout whatever the option or item.
            override fun getLayoutId(position: Int, obj: Staff): Int {
                return R.layout.teacher_assessment_progress_list_item
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rvList).adapter = adapter
    }

    /**
     * Loads the assessment questions on a worker thread while a loader is shown. When the list is
     * non-empty, the questions and the chosen staff id are written into this fragment's own
     * arguments. That same bundle is then handed to QuestionsNavFragment, so it also receives
     * option and assessment_progress. An empty list only shows a toast, posted to the UI thread.
     */
    private fun fetchAssessmentQuestions(staffId: String) {
        val dialog = activity?.let{ showloader(it) }
        thread(start = true) {
            val dataManager = DataFacade(activity)
            dataManager.assessmentRepository.getStaffAssessmentQuestions(null) {
                if (it.any()) {
                    arguments?.putParcelableArray("assessment_questions", it.toTypedArray())
                    arguments?.putString("assessment_staff", staffId)
                    val fragment = QuestionsNavFragment().apply {
                        arguments = this@AssessTeacherListFragment.arguments
                    }
                    HomeScreen.homeScreen?.loadPage(fragment, "Assessment")
                } else {
                    activity?.runOnUiThread {
                        Toast.makeText(activity, "No assessment questions found", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // The loader is dismissed from the worker thread once the repository call returns.
            dialog?.dismiss()
        }
    }

    /**
     * Unlike the question path, this builds a fresh bundle holding the responses, the staff id and
     * read_only set to true. It navigates to AssessmentResultStep1Fragment even when no responses
     * come back.
     */
    private fun fetchAssessmentResults(staffId: String) {
        val dialog = activity?.let{ showloader(it) }
        thread(start = true) {
            val dataManager = DataFacade(activity)
            dataManager.assessmentRepository.getStaffAssessmentResponses(null, listOf(staffId)) {
                val bundle = Bundle()
                bundle.putParcelableArray("assessment_responses", it.toTypedArray())
                bundle.putString("staff_id", staffId)
                bundle.putBoolean("read_only", true)
                val fragment = AssessmentResultStep1Fragment().apply {
                    arguments = bundle
                }
                HomeScreen.homeScreen?.loadPage(fragment, "Assessment")
            }
            dialog?.dismiss()
        }
    }
}
