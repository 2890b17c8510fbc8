/*
 * Shows a summary of assessment results for one development area, built from the responses passed
 * in the fragment arguments. onViewCreated calls databind, which scores each response, groups the
 * scores by question into percentages, fills the header fields and the overall score, and lists
 * the per-question results. Tapping the note text opens the step 5 fragment with the same
 * arguments.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentQuestionSummary
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.QuestionKey
import za.org.zalvatro.holders.AssessmentResultByQuestionsHolder

class ViewAssessmentResultsStep4Fragment : Fragment(), View.OnClickListener {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_assessment_results_step4, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // databind uses requireView, so it can only run once the view exists, which is the case
        // here.
        databind()
        requireView().apply {
            findViewById<View>(R.id.btnBack).setOnClickListener(this@ViewAssessmentResultsStep4Fragment)
            findViewById<View>(R.id.tv_note).setOnClickListener(this@ViewAssessmentResultsStep4Fragment)
        }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            za.org.zalvatro.giraffe.R.id.btnBack->{
                activity?.onBackPressed()
            }
            za.org.zalvatro.giraffe.R.id.tv_note->{
                fetchAssessmentSummaryLearnerWise()
            }
        }
    }

    private fun databind(){
        val arguments = arguments

        // The arguments must hold this array, or the cast fails and throws.
        val assessmentResponseList = arguments?.getParcelableArray("assessment_responses_by_area")?.toMutableList() as List<AssessmentResponse>

        // Bundle.getInt gives 0 when the key is missing, so a missing id only matches an age group
        // whose id is 0.
        val ageGroupList = DataManager.Factory.ageGroupInfoList.firstOrNull {
            it.id == arguments?.getInt("age_group_id")
        }

        // Responses are matched against localized strings. Any other text, or a null response,
        // scores 0.
        val scoreSystemMap = mapOf(getString(R.string.yes) to 2, getString(R.string.developing) to 1, getString(R.string.no) to 0)
        assessmentResponseList.forEach{ response ->
            response.marks = scoreSystemMap[response.response] ?: 0
        }

        // Responses that share both the question id and the question text form one group.
        val groupedByQuestion = assessmentResponseList.groupBy { response ->
            QuestionKey(response.question_id, response.question_text)
        }

        // Percentage of the maximum of two marks per response
        val summaries = groupedByQuestion.map { (key, responses) ->
            val sum = responses.sumBy { it.marks }

            // For example, the responses yes, yes and developing give 5 of 6 marks, which is 83.33
            // and truncates to 83.
            AssessmentQuestionSummary(
                question_id = key.id,
                question_text = key.name,
                total_percentage = ((sum.toFloat() / (responses.size * 2).toFloat()) * 100).toInt()
            )
        }

        requireView().apply {
            findViewById<TextView>(R.id.tv_screen_nav).text = getString(R.string.assess_learner)
            findViewById<TextView>(R.id.tv_screen_title).text = arguments?.getString("assessment_results_screen_title")
            findViewById<TextView>(R.id.tv_learner_name).text = ageGroupList?.label
            // Takes the date from the last response in list order. An empty list or a null
            // created_at throws here.
            findViewById<TextView>(R.id.tv_date).text = Utils.formatAppDate(assessmentResponseList.last().created_at!!)
            // Each question counts equally, however many responses it has. For example, 50 and 65
            // average to 57.5, which shows as "57%", and 7 shows as "07%".
            findViewById<TextView>(R.id.tv_age_group).text = summaries.map { it.total_percentage }.average().toInt().toString().padStart(2, '0')+'%'
            findViewById<TextView>(R.id.tv_class).text = getString(R.string.overall_score)
            findViewById<TextView>(R.id.tv_development_area).text = arguments?.getString("filter_area_name")
            findViewById<TextView>(R.id.tv_note).text = getString(R.string.view_result_per_learner)
        }

        val questionSummaryAdapter = object : RecyclerViewAdapter<AssessmentQuestionSummary>(summaries) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return AssessmentResultByQuestionsHolder(view)
            }

            override fun getLayoutId(position: Int, obj: AssessmentQuestionSummary): Int {
                return R.layout.assest_learner_screen_25_row
            }

            // Tapping a row does nothing.
            override fun onItemClick(position: Int, view: View, obj: AssessmentQuestionSummary) {
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rvResult).adapter = questionSummaryAdapter
        requireView().findViewById<RecyclerView>(R.id.rvResult).isNestedScrollingEnabled = false

    }

    private fun fetchAssessmentSummaryLearnerWise(){
        val viewResultByLearnerPage = ViewAssessmentResultsStep5Fragment()
        // Step 5 gets the same bundle, so it sees the same responses, age group and area name.
        viewResultByLearnerPage.arguments = arguments
        // If homeScreen is null, nothing opens.
        HomeScreen.homeScreen?.loadPage(viewResultByLearnerPage)
    }

}
