/*
 * Shows an assessment result summary for one development area, with one row per learner giving a
 * percentage and an overall average, and lets the user open one learner's full results. databind
 * reads parcelled responses from the fragment arguments, scores each one, groups them by learner
 * and feeds the summaries to a RecyclerView. Tapping a row starts a worker thread that loads the
 * age group's questions and that learner's responses. fetchCompetenciesAssessmentResult then adds
 * the competency questions and responses and opens ViewLastAssessmentStep1Fragment in read-only
 * mode through HomeScreen.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.AssessmentResponseSummary
import za.org.zalvatro.holders.AssessmentResultByLearnersHolder
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLastAssessmentStep1Fragment

/**
 * Needs the arguments "assessment_responses_by_area", "age_group_id",
 * "assessment_results_screen_title" and "filter_area_name".
 */
class ViewAssessmentResultsStep5Fragment : Fragment(), View.OnClickListener {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.view_assessment_results_step4, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The note is cleared first, so it shows nothing until databind sets its real text.
        view.findViewById<TextView>(R.id.tv_note).text = ""
        databind()
        // The back button and the note text both take the user back.
        view.findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_note).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack, za.org.zalvatro.giraffe.R.id.tv_note -> {
                activity?.onBackPressed()
            }
        }
    }

    private fun databind() {
        // The responses array must be present, because a null value cannot be cast to the non-null
        // List and the cast throws.
        val assessmentResponse = arguments?.getParcelableArray("assessment_responses_by_area")
            ?.toMutableList() as List<AssessmentResponse>

        // If no cached age group matches the id, the label set later is null.
        val ageGroupInfo = DataManager.Factory.ageGroupInfoList.firstOrNull() { it.id == arguments?.getInt("age_group_id") }

        //convert the responses to mark
        val responseMarkLookup = mapOf(
            getString(R.string.yes) to 2,
            getString(R.string.developing) to 1,
            getString(R.string.no) to 0
        )
        // Response text that matches none of the three strings scores 0, the same as "no".
        assessmentResponse.forEach {
            it.marks = responseMarkLookup[it.response] ?: 0
        }

        val groupedResponse = assessmentResponse.groupBy { it.learner_id }

        val responsesSummary = mutableListOf<AssessmentResponseSummary>()
        groupedResponse.forEach {
            // The name comes from cached search results, so a learner not found there gets an
            // empty name after the trim.
            val learnerInfo = DataManager.Factory.learnerSearchResults.firstOrNull { learner -> learner.id == it.key }
            val learnerId = it.key.toSafeString()
            val learnerName = "${learnerInfo?.first_name ?: ""} ${learnerInfo?.last_name ?: ""}".trim()
            val totalScore = it.value.sumBy { it.marks }
            // Each response is worth at most 2 marks. For marks 2, 1 and 1, the total is 4 out of
            // 6, which gives 66.67, and toInt truncates that to 66.
            val totalPercentage =
                ((totalScore.toFloat() / (it.value.size.times(2.0F)) * 100)).toInt()

            responsesSummary.add(
                AssessmentResponseSummary(
                    learnerId,
                    learnerName,
                    total_percentage = totalPercentage
                )
            )
        }

        requireView().findViewById<TextView>(R.id.tv_screen_nav).text =
            getString(R.string.assess_learner)
        requireView().findViewById<TextView>(R.id.tv_screen_title).text =
            arguments?.getString("assessment_results_screen_title")
        requireView().findViewById<TextView>(R.id.tv_learner_name).text = ageGroupInfo?.label
        requireView().findViewById<TextView>(R.id.tv_date).text = Utils.formatAppDate(
            assessmentResponse.last().created_at!!
        )
        // The overall score is the plain mean of the learners' percentages, not of the raw marks.
        // For 50 and 66 it gives 58, and padStart turns a single-digit result such as 5 into "05".
        val totalPercentageAvg = responsesSummary.map { it.total_percentage.toInt() }.average().toInt().toString().padStart(2, '0')
        requireView().findViewById<TextView>(R.id.tv_age_group).text = "${totalPercentageAvg}%"
        requireView().findViewById<TextView>(R.id.tv_class).text = getString(R.string.overall_score)
        requireView().findViewById<TextView>(R.id.tv_development_area).text = arguments?.getString("filter_area_name")
        requireView().findViewById<TextView>(R.id.tv_note).text = getString(R.string.view_result_per_question)

        // Each row click opens the detailed results for the learner in that row.
        val adapter = object : RecyclerViewAdapter<AssessmentResponseSummary>(responsesSummary) {
            override fun onItemClick(position: Int, view: View, obj: AssessmentResponseSummary) {
                fetchAssessmentSummaryPerLearner(obj.learner_id.toSafeString())
            }

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return AssessmentResultByLearnersHolder(view)
            }

            override fun getLayoutId(position: Int, obj: AssessmentResponseSummary): Int {
                return R.layout.assest_learner_screen_25_row
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rvResult).adapter = adapter
    }

    private fun fetchAssessmentSummaryPerLearner(learnerId: String) {
        // Throws only if the fragment has no arguments at all. A missing key makes getInt return
        // 0.
        val ageGroupId = arguments?.getInt("age_group_id")!!
        val progressDialog = activity?.showloader()
        // The repository calls are nested, so the learner's responses are requested only after the
        // questions arrive.
        thread(start = true) {
            val assessmentRepository =
                DataFacade(this.activity as Context?).assessmentRepository
            assessmentRepository.getLearnerAssessmentQuestions(ageGroupId, null) { data1 ->
                assessmentRepository.getLearnerAssessmentResponses(ageGroupId, null, arrayOf(learnerId).toList()) { data2 ->
                    val responseSet = data1.map {
                        // Builds one response for every question, so unanswered questions still
                        // appear. Each field is copied from the first response with the same
                        // question_id and passed through toSafeString.
                        AssessmentResponse(
                            it.development_area_id,
                            it.development_area_name,
                            learnerId,
                            question_id = it.question_id,
                            question_text = it.question_text,
                            response = data2.firstOrNull { response -> response.question_id == it.question_id }?.response.toSafeString(),
                            comment = data2.firstOrNull { response -> response.question_id == it.question_id }?.comment.toSafeString(),
                            created_at = data2.firstOrNull { response -> response.question_id == it.question_id }?.created_at.toSafeString()
                        )
                    }

                    // The next step is started from the UI thread, and it starts its own worker
                    // thread.
                    activity?.runOnUiThread {
                        fetchCompetenciesAssessmentResult(learnerId, ageGroupId, data1.toMutableList(), responseSet.toMutableList())
                    }

                }
            }

            // Runs on the worker thread once getLearnerAssessmentQuestions has returned.
            progressDialog?.dismiss()
        }
    }

    /**
     * Appends to the caller's lists in place, so the caller's questionsSet and
     * assessment_result_responses change as well.
     */
    internal fun fetchCompetenciesAssessmentResult(
        learnerId: String,
        ageGroupId: Int,
        questionsSet: MutableList<AssessmentQuestion>,
        assessment_result_responses: MutableList<AssessmentResponse>
    ) {
        thread(start = true) {
            val assessmentRepository =
                DataFacade(this.activity as Context?).assessmentRepository
            // The competency questions are appended after the area questions already in
            // questionsSet.
            assessmentRepository.getCompetenciesLearnerAssessmentQuestions(ageGroupId) { data1 ->
                questionsSet.addAll(data1)
                assessmentRepository.getCompetenciesLearnerAssessmentResponses(ageGroupId, arrayOf(learnerId).toList()) { data2 ->
                    // keep only learners who have a response for every competency question
                    val validResponses = data2.groupBy { it.learner_id }.filter {
                        // For example, with 4 competency questions, a learner with 4 responses is
                        // kept and a learner with 3 is dropped entirely.
                        it.value.count() == data1.count()
                    }
                    assessment_result_responses.addAll(data2.filter { validResponses.containsKey(it.learner_id) }.map {
                        // A null comment is replaced with an empty string on the source response
                        // before it is copied.
                        if (it.comment == null) it.comment = ""
                        // Competency responses are filed under area id 0 with the name
                        // "Competencies", which keeps them apart from the area responses.
                        AssessmentResponse(
                            0,
                            "Competencies",
                            it.learner_id,
                            question_id = it.question_id,
                            question_text = it.question_text,
                            response = it.response,
                            comment = it.comment,
                            created_at = it.created_at,
                            answer_type = it.answer_type
                        )
                    })
                }

                // The fragment is built inside the questions callback, after the responses call
                // returns. The array it receives is whatever assessment_result_responses holds at
                // that moment.
                val fragment = ViewLastAssessmentStep1Fragment()
                val args = Bundle()
                // Opens the next screen in read-only mode, showing the results without editing.
                args.putBoolean("is_read_only", true)
                args.putString("learner_id", learnerId)
                args.putParcelableArray(
                    "learner_assessment_responses",
                    assessment_result_responses.toTypedArray()
                )
                fragment.arguments = args
                // The page change is posted to the UI thread because this code runs on the worker
                // thread.
                activity?.runOnUiThread {
                    HomeScreen.homeScreen?.loadPage(fragment)
                }
            }

        }
    }
}
