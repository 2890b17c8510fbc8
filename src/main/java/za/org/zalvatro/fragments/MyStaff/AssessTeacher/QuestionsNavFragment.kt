/*
 * Runs a step-by-step assessment of one staff member, showing one question at a time with a
 * four-option rating and a free-text comment. When the view is created, it loads saved responses
 * for the staff id in the arguments on a background thread. It then builds one in-memory response
 * per question in autoResponses and shows the first question on the UI thread. nextQuestion fills
 * the screen from that response list and rebinds Next and Back on every call, and saveState writes
 * the current rating back into the list before each move. Done saves the rated responses, if there
 * are any, then opens the results page with the full list.
 */
package za.org.zalvatro.fragments.MyStaff.AssessTeacher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.Staff

class QuestionsNavFragment : Fragment() {
    /**
     * Empty until autoResponses sets it from the arguments, and nextQuestion and saveState index
     * into it by position.
     */
    private var questions: List<AssessmentQuestion> = listOf()
    /**
     * One entry per question, in question order, filled only once. saveState, saveAssessment and
     * fetchAssessmentResults all read or change these same objects.
     */
    private val responses: MutableList<AssessmentResponse> = mutableListOf()
    /**
     * Found by id in DataManager.staffSearchResults and null when no entry matches.
     */
    private var staff: Staff? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.run_teacher_assessment_step1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fetchAssessmentBreakup()
    }

    // Builds one response per question, prefilled from the saved results
    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    internal fun autoResponses(
        experiences: List<AssessmentResponse>
    ) {
        val selected_staff: String? = arguments?.getString("assessment_staff")
        this.staff = DataManager.staffSearchResults.firstOrNull { x -> x.id == selected_staff }
        // Unchecked cast: the parcelable array is assumed to hold only AssessmentQuestion items.
        this.questions = arguments?.getParcelableArray("assessment_questions")?.toMutableList() as List<AssessmentQuestion>
        // Skips rebuilding when responses already exist, so a second call neither duplicates
        // entries nor overwrites edits. For example, five questions give exactly five responses.
        if (this.responses.size == 0) {
            for (question in this.questions) {
                // The rating and comment come from the first saved experience with the same
                // question_id. A question with no saved entry gets toSafeString of null for both.
                this.responses.add(
                    AssessmentResponse(
                        question.development_area_id,
                        question.development_area_name,
                        staff_id = selected_staff,
                        question_id = question.question_id,
                        question_text = question.question_text,
                        response = (experiences.firstOrNull { x -> x.question_id == question.question_id}?.response).toSafeString(),
                        comment = (experiences.firstOrNull { x -> x.question_id == question.question_id}?.comment).toSafeString()
                    )
                )
            }
        }
    }

    /**
     * questionIndex is zero-based, pos is the one-based counter and prev is the index before. For
     * index 2 of 5 the counter reads "3/5", Next shows index 3 and Back shows index 1. An index
     * outside the question list throws.
     */
    internal fun nextQuestion(questionIndex: Int) {
        val pos = questionIndex + 1
        val prev = questionIndex - 1
        val question = questions[questionIndex]
        this.requireView().findViewById<TextView>(R.id.tv_teacher_name).text = "${this.staff?.first_name} ${this.staff?.last_name}".trim()
        this.requireView().findViewById<TextView>(R.id.tv_staff_startdate).text = Utils.formatAppDate((this.staff?.started_on).toSafeString()).toString()
        this.requireView().findViewById<TextView>(R.id.tv_development_area).text = question.development_area_name
        this.requireView().findViewById<TextView>(R.id.tv_question_counter).text = "$pos/${this.questions.size}"
        this.requireView().findViewById<TextView>(R.id.tv_question).text = question.question_text
        // Clearing first keeps the previous question's selection from carrying over when the
        // stored response matches no button.
        this.requireView().findViewById<RadioGroup>(R.id.rd_response).clearCheck()

        val t = this.responses.firstOrNull { x -> x.question_id == question.question_id }
        this.requireView().findViewById<EditText>(R.id.tv_comment).setText(t?.comment)
        // A button is checked only when the stored response equals its label text exactly.
        // saveState stores that same label text, so the round trip matches, and an empty response
        // checks none of the buttons.
        this.requireView().findViewById<RadioButton>(R.id.rd_Excellent).isChecked = t?.response.equals(this.requireView().findViewById<RadioButton>(R.id.rd_Excellent).text.toString())
        this.requireView().findViewById<RadioButton>(R.id.rd_Proficient).isChecked = t?.response.equals(this.requireView().findViewById<RadioButton>(R.id.rd_Proficient).text.toString())
        this.requireView().findViewById<RadioButton>(R.id.rd_NeedsImprovement).isChecked = t?.response.equals(this.requireView().findViewById<RadioButton>(R.id.rd_NeedsImprovement).text.toString())
        this.requireView().findViewById<RadioButton>(R.id.rd_NotSatisfactory).isChecked = t?.response.equals(this.requireView().findViewById<RadioButton>(R.id.rd_NotSatisfactory).text.toString())
        // The last-question case is tested before pos == 1, so a one-question assessment gets Done
        // rather than Next. The listeners are replaced on every call, so each button acts only on
        // the index now shown.
        if (pos == this.questions.size) {
            this.requireView().findViewById<Button>(R.id.btnNext).text = this.getString(R.string.done)
            this.requireView().findViewById<Button>(R.id.btnNext).setOnClickListener {
                // The last rating is stored first. If no question has a rating, this goes to the
                // results without saving anything.
                this.saveState(questionIndex)
                if(this.responses.any { x -> x.response.isNotEmpty() } ) {
                    this.saveAssessment()
                } else {
                    this.fetchAssessmentResults()
                }
            }
            this.requireView().findViewById<Button>(R.id.btnBack).setOnClickListener {
                this.saveState(questionIndex)
                // A single question has no previous one to go back to
                if (prev < 0) {
                    this.activity?.onBackPressed()
                } else {
                    this.nextQuestion(prev)
                }
            }
        } else if (pos == 1) {
            this.requireView().findViewById<Button>(R.id.btnNext).text = this.getString(R.string.next)
            this.requireView().findViewById<Button>(R.id.btnNext).setOnClickListener {
                this.saveState(questionIndex)
                this.nextQuestion(pos)
            }
            this.requireView().findViewById<Button>(R.id.btnBack).setOnClickListener {
                this.activity?.onBackPressed()
            }
        } else {
            this.requireView().findViewById<Button>(R.id.btnNext).text = this.getString(R.string.next)
            this.requireView().findViewById<Button>(R.id.btnNext).setOnClickListener {
                this.saveState(questionIndex)
                this.nextQuestion(pos)
            }
            this.requireView().findViewById<Button>(R.id.btnBack).setOnClickListener {
                this.saveState(questionIndex)
                this.nextQuestion(prev)
            }
        }
    }

    /**
     * Does nothing when no rating is selected, so a comment typed without a rating is not stored.
     * The response is found by both question id and the staff id.
     */
    private fun saveState(questionIndex: Int) {
        if ((requireView().findViewById<RadioGroup>(R.id.rd_response)).checkedRadioButtonId == -1) {
            return
        }
        val question = this.questions[questionIndex]
        val response = this.responses.firstOrNull { x -> x.question_id == question.question_id && x.staff_id == this.staff?.id }
        // The checked button's label becomes the response text, which nextQuestion later compares
        // against the button labels.
        response?.response = ((requireView().findViewById<RadioGroup>(R.id.rd_response)).findViewById<RadioButton>((requireView().findViewById<RadioGroup>(R.id.rd_response)).checkedRadioButtonId)?.text?.toString()).toSafeString()
        response?.comment = this.requireView().findViewById<EditText>(R.id.tv_comment).text.toString()
        // Marks per rating, from 3 for excellent down to 0 for not satisfactory
        when ((requireView().findViewById<RadioGroup>(R.id.rd_response)).checkedRadioButtonId) {
            R.id.rd_Excellent -> response?.marks = 3
            R.id.rd_Proficient -> response?.marks = 2
            R.id.rd_NeedsImprovement -> response?.marks = 1
            R.id.rd_NotSatisfactory -> response?.marks = 0
        }
    }

    /**
     * Only responses with a rating are sent. The save runs on a new thread, and its callback opens
     * the results page.
     */
    private fun saveAssessment() {
        // This list is empty only when there were no questions.
        if (this.responses.isEmpty()) {
            Toast.makeText(this.activity, "Please provide response to at least one assessment question.", Toast.LENGTH_SHORT).show()
            return
        }

        val res = this.responses.filter { x -> x.response.isNotEmpty() }
        val loader = activity?.showloader()
        thread(start = true) {
            DataFacade(activity).assessmentRepository.saveStaffAssessmentResponse(
                res
            ) {
                fetchAssessmentResults()
            }
            // The loader is dismissed on the worker thread once the save call returns.
            loader?.dismiss()
        }
    }

    /**
     * The !! throws when the arguments carry no "assessment_staff" value. Responses must be built
     * before nextQuestion(0) runs, because nextQuestion reads both lists.
     */
    private fun fetchAssessmentBreakup() {
        val selected_staff: String = arguments?.getString("assessment_staff")!!
        val loader = activity?.showloader()
        thread(start = true) {
            DataFacade(activity).assessmentRepository.getStaffAssessmentResponses(
                null,
                listOf(selected_staff)
            ) {
                autoResponses(it)
                // nextQuestion touches views, so it is posted to the UI thread.
                activity?.runOnUiThread {
                    nextQuestion(0)
                }
            }
            loader?.dismiss()
        }
    }

    /**
     * Passes every response, including unrated ones, in an editable (read_only false) bundle. The
     * results page then replaces this one under the "Assessment" title.
     */
    internal fun fetchAssessmentResults() {
        val selected_staff: String? = arguments?.getString("assessment_staff")!!
        val assessmentresultstep1Fragment = AssessmentResultStep1Fragment()
        val bundle = Bundle()
        bundle.putParcelableArray("assessment_responses", this.responses.toTypedArray())
        bundle.putString("staff_id", selected_staff)
        bundle.putBoolean("read_only", false)
        assessmentresultstep1Fragment.arguments = bundle
        HomeScreen.homeScreen?.loadPage(assessmentresultstep1Fragment, "Assessment")
    }
}
