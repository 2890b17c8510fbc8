/*
 * Shows a school's assessment results as one score per age group, then loads a drill-down for an
 * age group when its row is tapped. databind reads the response and question arrays from the
 * fragment arguments, marks each response, and averages the marks per age group into a list shown
 * in a RecyclerView. Tapping a row calls fetchAssessmentAgeGroupSummary, which loads that age
 * group's questions and responses on a worker thread. It then passes them on the UI thread to
 * fetchCompetenciesAssessmentResult. That method appends the competency questions and responses
 * and opens ViewAssessmentResultsStep3Fragment with the combined data.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentAgeGroupSummary
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.holders.SchoolAssessmentResultViewHolder

class ViewAssessmentResultsStep2Fragment : Fragment(), View.OnClickListener {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_assessment_results_step2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // databind looks up child views through requireView, so it must run here, after the layout
        // has been inflated, and not in onCreateView.
        databind()

        view.findViewById<Button>(R.id.btnBack).setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> {
                activity?.onBackPressed()
            }
        }
    }

    private fun databind() {
        // Both arrays must be present in the arguments; if one is missing, the null result makes
        // the cast to a non-null list throw.
        val assessmentResponses: MutableList<AssessmentResponse> = arguments?.getParcelableArray("assessment_responses")?.toMutableList() as MutableList<AssessmentResponse>
        val assessmentQuestions = arguments?.getParcelableArray("assessment_questions")?.toMutableList() as MutableList<AssessmentQuestion>

        // Responses are compared against the localized answer strings, so a response saved in
        // another language or with other wording matches no key.
        val answers = mapOf(
            getString(R.string.yes) to 2,
            getString(R.string.developing) to 1,
            getString(R.string.no) to 0,
        )

        assessmentResponses.iterator().forEach {
            // A response that matches no key scores 0, the same as a "no".
            it.marks = answers[it.response] ?: 0
        }

        // Age groups whose minAge is zero or below get no summary row and do not count toward the
        // overall score.
        val ageGroupIds = DataManager.Factory.ageGroupInfoList.filter { it.minAge > 0 }

        // aggregate
        val result = mutableListOf<AssessmentAgeGroupSummary>()

        ageGroupIds.iterator().forEach { ageGroupInfo ->
            val _assessmentQuestions = assessmentQuestions.filter { it.age_group_id == ageGroupInfo.id }
            val _questionIds = _assessmentQuestions.map { it.question_id }.distinct()
            // Responses are linked to an age group only through question_id, so a question id that
            // is used in several age groups is counted in each of them.
            val _responses = assessmentResponses.filter { _questionIds.contains(it.question_id) }

            var mark = 0

            _responses.iterator().forEach {
                mark += it.marks
            }

            val total = _responses.size

            // Each response can score at most 2. For example, yes, developing and no give mark 3
            // out of 6, which is 50. If the group has no responses, 0f/0f is NaN, and toInt turns
            // that into 0.
            val scorePercent = ((mark.toFloat() / (total * 2)) * 100).toInt()

            result.add(AssessmentAgeGroupSummary(ageGroupInfo.id, ageGroupInfo.label, scorePercent))
        }

        requireView().findViewById<TextView>(R.id.tv_schoolname).text = DataManager.Factory.schoolInstance.name

        // last() needs at least one response, and the date comes from the last element of the
        // array as it was passed in.
        val reportDate = assessmentResponses.last().created_at!!
        val reportDateRef = requireView().findViewById<TextView>(R.id.tv_report_date)
        reportDateRef.text = Utils.formatAppDate(reportDate)

        val overallScore = requireView().findViewById<TextView>(R.id.tv_overall_score)
        // The overall score is the plain mean of the group percentages, not weighted by response
        // count. For example, 50 and 75 give 62.5, shown as "62%". A single-digit result such as 5
        // is padded to "05%".
        overallScore.text = "${result.map { it.total_percentage }.average().toInt().toString().padStart(2, '0')}%"

        val viewAdapter = object : RecyclerViewAdapter<AssessmentAgeGroupSummary>(result) {
            override fun onItemClick(position: Int, view: View, obj: AssessmentAgeGroupSummary) {
                val ageGroup = DataManager.Factory.ageGroupInfoList.firstOrNull {  it.id == obj.age_group_id  }

                // The tapped row's age_group_id has to exist in ageGroupInfoList, otherwise the
                // non-null assertion throws.
                fetchAssessmentAgeGroupSummary(ageGroup?.id!!)
            }

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return SchoolAssessmentResultViewHolder(view)
            }

            override fun getLayoutId(position: Int, obj: AssessmentAgeGroupSummary): Int {
                return R.layout.assest_learner_screen_26_row
            }
        }

        requireView().findViewById<RecyclerView>(R.id.rvResult).apply {
            adapter = viewAdapter
        }

        // Turning off nested scrolling lets the list scroll together with its enclosing layout.
        requireView().findViewById<RecyclerView>(R.id.rvResult).isNestedScrollingEnabled = false
    }

    private fun fetchAssessmentAgeGroupSummary(ageGroupId: Int) {
        // Only learners in this age group whose is_dormant equals the Int form of false are kept,
        // and their ids are passed as strings to the repository query.
        val learnerSearchResults = DataManager.Factory.learnerSearchResults
            .filter { it.age_group_id == ageGroupId && it.is_dormant == false.toInt() }
            .map { it.id.toSafeString() }

        val progressDialog = activity?.showloader()

        // thread(true) starts the worker thread at once. The repository is created there, so its
        // calls run off the UI thread.
        thread(true) {
            val assessmentRepository = DataFacade(activity).assessmentRepository

            assessmentRepository.getLearnerAssessmentQuestions(ageGroupId, null) { assessmentQuestions ->
                assessmentRepository.getLearnerAssessmentResponses(ageGroupId, null, learnerSearchResults) {  assessmentResponses ->
                    // keep only learners who answered every question
                    val assessmentResultAllLearnerIds = assessmentResponses.groupBy {
                        it.learner_id
                    }
                    .filter { it.value.size == assessmentQuestions.size }.keys

                    val assessmentResultAllLearner = assessmentResponses
                        .filter { assessmentResultAllLearnerIds.contains(it.learner_id) }

                    // The competency step builds a Bundle and may show a Toast, so it is started
                    // from the UI thread.
                    activity?.runOnUiThread {
                        fetchCompetenciesAssessmentResult(ageGroupId, assessmentQuestions.toMutableList(), assessmentResultAllLearner.toMutableList())
                    }
                }
            }

            progressDialog?.dismiss()
        }
    }

    /**
     * This adds to both lists that were passed in, so the caller's questionsSet and
     * assessmentResultResponses grow by the competency questions and responses.
     */
    fun fetchCompetenciesAssessmentResult(ageGroupId: Int, questionsSet: MutableList<AssessmentQuestion>, assessmentResultResponses: MutableList<AssessmentResponse>) {
        val learnerSearchResults = DataManager.Factory.learnerSearchResults
            .filter { it.age_group_id == ageGroupId && it.is_dormant == false.toInt() }
            .map { it.id.toSafeString() }

        thread(true) {
            val assessmentRepository = DataFacade(activity).assessmentRepository

            assessmentRepository.getCompetenciesLearnerAssessmentQuestions(ageGroupId) { assessmentQuestions ->
                questionsSet.addAll(assessmentQuestions)

                assessmentRepository.getCompetenciesLearnerAssessmentResponses(ageGroupId, learnerSearchResults) {  assessmentResponses ->
                    // keep only learners who answered every question
                    val assessmentResultAllLearnerIds = assessmentResponses.groupBy {
                            it.learner_id
                        }
                        .filter { it.value.size == assessmentQuestions.size }.keys

                    val assessmentResultAllLearner = assessmentResponses
                        .filter { assessmentResultAllLearnerIds.contains(it.learner_id) }

                    assessmentResultAllLearner.iterator().forEach {
                        // A null comment is set to an empty string, on the source object itself,
                        // before it is copied.
                        if (it.comment == null) {
                            it.comment = ""
                        }

                        // Each copy gets 0 and the label "Competencies" as its first two
                        // arguments, which tags it apart from the age-group responses already in
                        // the list.
                        assessmentResultResponses.add(AssessmentResponse(
                            0,
                            "Competencies",
                            it.learner_id,
                            question_id = it.question_id,
                            question_text = it.question_text,
                            response = it.response,
                            comment = it.comment,
                            created_at = it.created_at,
                            answer_type = it.answer_type,
                        ))
                    }
                }

                // The list already holds the complete age-group responses, so step 3 opens if
                // either source produced data. A Toast appears only when both are empty.
                if (assessmentResultResponses.isNotEmpty()) {
                    val fragmentTransaction = ViewAssessmentResultsStep3Fragment()

                    val bundle = Bundle()
                    bundle.putInt("age_group_id", ageGroupId)
                    bundle.putParcelableArray("assessment_responses", assessmentResultResponses.toTypedArray())
                    bundle.putParcelableArray("assessment_questions", questionsSet.toTypedArray())
                    bundle.putString("assessment_results_screen_title", getString(R.string.assessment_result_by_age_group))
                    fragmentTransaction.arguments = bundle

                    activity?.runOnUiThread { HomeScreen.homeScreen?.loadPage(fragmentTransaction) }
                } else {
                    activity?.runOnUiThread{
                        Toast.makeText(
                            activity,
                            "No complete assessment result found for the selected criteria",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            }
        }
    }
}
