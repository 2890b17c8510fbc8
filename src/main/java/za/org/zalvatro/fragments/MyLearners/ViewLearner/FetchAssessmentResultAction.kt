/*
 * Loads the assessment questions for an age group and this learner's responses to them, and merges
 * the two into AssessmentResponse entries. It appends those entries to the fragment's
 * assessment_result_responses list. It then hands control back to the fragment on the UI thread to
 * fetch the competencies results. The responses request is issued only from inside the questions
 * callback, so both lists are available when merging.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.app.Dialog

import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.models.AssessmentResponse

class FetchAssessmentResultAction(private val learnerFragment: ViewLearnerStep3Fragment, private val ageGroupId: Int, private val learnerId: String, private val progressDialog: Dialog? ) : () -> Unit {
    override fun invoke() {

        val assessmentRepository = DataFacade(learnerFragment.activity).assessmentRepository

        // The null argument is passed the same way to both repository calls.
        assessmentRepository.getLearnerAssessmentQuestions(ageGroupId, null) { questions ->

            assessmentRepository.getLearnerAssessmentResponses(ageGroupId, null, listOf(learnerId)) { data ->

                for (question in questions) {
                    // Each question yields one entry even if the learner has no response for it;
                    // the missing fields then come from toSafeString on null. If two responses
                    // share a question_id, only the first supplies response, comment and
                    // created_at. The list is appended to, not cleared.
                    learnerFragment.assessment_result_responses.add(
                        AssessmentResponse(development_area_id = question.development_area_id, development_area_name = question.development_area_name,
                            learner_id = learnerId, question_id = question.question_id, question_text = question.question_text,
                            response = data.firstOrNull { response -> response.question_id == question.question_id }?.response.toSafeString(),
                            comment = data.firstOrNull { response -> response.question_id == question.question_id }?.comment.toSafeString(),
                            created_at = data.firstOrNull { response -> response.question_id == question.question_id }?.created_at.toSafeString()))
                }

                // Continues the chain through the fragment on the UI thread; it is skipped if the
                // fragment has no activity.
                learnerFragment.activity?.runOnUiThread {
                    learnerFragment.fetchCompetenciesAssessmentResult()
                }
            }
        }

        progressDialog?.dismiss()
    }
}
