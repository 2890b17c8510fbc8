/*
 * Loads the competencies questions for an age group and this learner's competencies responses, and
 * merges them question by question into the fragment's assessment_result_responses list. It then
 * opens ViewLastAssessmentStep1Fragment in read-only mode, passing that list as a parcelable
 * array. The merge follows the same matching rule as the general assessment results.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.os.Bundle

import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.models.AssessmentResponse

class FetchCompetenciesAssessmentResultAction(private val learnerFragment: ViewLearnerStep3Fragment, private val ageGroupId: Int, private val learnerId: String) : () -> Unit {
    override fun invoke() {

        val assessmentRepository = DataFacade(learnerFragment.activity).assessmentRepository

        // Named arguments are used here; the second lookup is nested so its callback has both the
        // questions (data1) and the responses (data2).
        assessmentRepository.getCompetenciesLearnerAssessmentQuestions(ageGroupId = ageGroupId) { data1 ->

            assessmentRepository.getCompetenciesLearnerAssessmentResponses(ageGroupId = ageGroupId, learnerIds = listOf(learnerId)) { data2 ->

                for (question in data1) {
                    // Matching is by question_id, and the first matching response wins. For
                    // example, questions 3 and 4 with one response for question 4 give two
                    // entries, and only question 4's entry carries real response data.
                    learnerFragment.assessment_result_responses.add(
                        AssessmentResponse(development_area_id = question.development_area_id, development_area_name = question.development_area_name,
                            learner_id = learnerId, question_id = question.question_id, question_text = question.question_text,
                            response = data2.firstOrNull { response -> response.question_id == question.question_id }?.response.toSafeString(),
                            comment = data2.firstOrNull { response -> response.question_id == question.question_id }?.comment.toSafeString(),
                            created_at = data2.firstOrNull { response -> response.question_id == question.question_id }?.created_at.toSafeString()))
                }
            }

            // This page setup sits in the outer callback, after the responses request is issued,
            // and reads whatever assessment_result_responses holds at that point.
            val fragment = ViewLastAssessmentStep1Fragment()
            val bundle = Bundle()
            bundle.putBoolean("is_read_only", true)
            bundle.putString("learner_id", learnerId)
            // The array is built from the fragment's shared list, which can already hold entries
            // added by earlier steps.
            bundle.putParcelableArray("learner_assessment_responses", learnerFragment.assessment_result_responses.toTypedArray())
            fragment.arguments = bundle
            HomeScreen.homeScreen?.loadPage(fragment)
        }
    }
}
