/*
 * Runs a one-question-at-a-time assessment of the selected learners and then opens the saved
 * result. Once the view exists, fetchAssessmentBreakup loads earlier standard and competencies
 * answers on a worker thread. autoResponses merges them into one question list and one response
 * list, and nextQuestion(0) is posted to the UI thread. nextQuestion and saveState share those two
 * lists: each Next or Back tap writes the on-screen answer into the current learner's response
 * before another index is drawn. Done calls saveAssessment, whose finished saves lead to
 * fetchAssessmentResult and fetchCompetenciesAssessmentResult, which build
 * assessment_result_responses and load the result page.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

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
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import kotlin.concurrent.thread
import java.util.concurrent.atomic.AtomicInteger

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLastAssessmentStep1Fragment

/**
 * Reads the assessment_learners, assessment_questions, competencies_questions and age_group_id
 * arguments, and keeps all assessment state in the fields below.
 */
class  QuestionsNavFragment: Fragment() {
    /**
     * Set by autoResponses to the first entry of DataManager.Factory.learnerSearchResults whose id
     * is among the assessment_learners argument. saveState only updates responses for this
     * learner, and fetchAssessmentResult needs it to be non-null.
     */
    private var learner : Learner? =null
    /**
     * Holds one entry per question and learner id, built by autoResponses. saveState edits entries
     * in place, and saveAssessment sends only the entries whose response is non-empty.
     */
    private var responses : MutableList<AssessmentResponse> = mutableListOf()
    /**
     * Holds the standard questions followed by copies of the competencies questions. An index into
     * this list drives the counter, the button wiring and saveState.
     */
    private var questions : MutableList<AssessmentQuestion> = mutableListOf()
    /**
     * Filled for the result page. fetchAssessmentResult resets it and adds standard rows, then
     * fetchCompetenciesAssessmentResult appends competency rows, so standard rows always come
     * first.
     */
    lateinit var assessment_result_responses: MutableList<AssessmentResponse>
    init{
        assessment_result_responses= mutableListOf<AssessmentResponse>()
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.questions_nav, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view exists at this point, and nextQuestion relies on it through requireView() once
        // the loaded data is posted back.
        fetchAssessmentBreakup()
    }
    /**
     * Called from the repository callback inside fetchAssessmentBreakup. Example: 3 standard
     * questions, 2 competencies questions and 2 learner ids give 5 questions and 10 responses.
     * Each response is pre-filled from the earlier answer that matches both its question and its
     * learner.
     */
    internal fun autoResponses(results: List<AssessmentResponse>, competencies_results: List<AssessmentResponse>) {
        val learner_ids = arguments?.getStringArray("assessment_learners")
        learner = DataManager.Factory.learnerSearchResults
            .firstOrNull{learner_ids != null && learner_ids.contains(it.id) }
        questions = arguments?.getParcelableArray("assessment_questions")?.toMutableList() as MutableList<AssessmentQuestion>
        val competencies_questions = arguments?.getParcelableArray("competencies_questions")?.toMutableList() as MutableList<AssessmentQuestion>
        // Each response copies its area name from the question, so later lookups can tell standard
        // answers from competency answers by development_area_name.
        for (question in questions) {
            if (learner_ids != null) {
                for (learner_id in learner_ids){
                    responses.add(AssessmentResponse(
                        development_area_id = question.development_area_id,
                        development_area_name = question.development_area_name,
                        learner_id = learner_id,
                        question_id = question.question_id,
                        response = results.firstOrNull { it.question_id == question.question_id && it.learner_id == learner_id }?.response.toSafeString()!!,
                        comment = results.firstOrNull { it.question_id == question.question_id && it.learner_id == learner_id }?.comment.toSafeString()!!
                    ))
                }
            }
        }
        // Competencies questions are appended after the standard ones, so they are asked last.
        for (question in competencies_questions) {
            questions.add(AssessmentQuestion( question.age_group_id,question.development_area_id,question.development_area_name,question.question_id,question.question_text,question.answer_type))
        }
        for (question in competencies_questions) {
            if (learner_ids != null) {
                for (learner_id in learner_ids){
                    // Unlike standard responses, competency responses carry the question's
                    // answer_type, which saveState uses to find them.
                    responses.add(AssessmentResponse(
                        development_area_id = question.development_area_id,
                        development_area_name = question.development_area_name,
                        learner_id = learner_id,
                        question_id = question.question_id,
                        response = competencies_results.firstOrNull { it.question_id == question.question_id && it.learner_id == learner_id }?.response.toSafeString()!!,
                        comment = competencies_results.firstOrNull { it.question_id == question.question_id && it.learner_id == learner_id }?.comment.toSafeString()!!,
                        answer_type = question.answer_type
                    ))
                }
            }
        }
    }

    /**
     * Redraws the shared layout for questions[questionIndex] and rewires both buttons, so it must
     * run on the UI thread. The counter is one-based: index 0 of 5 questions shows 1/5.
     */
    internal fun nextQuestion(questionIndex: Int) {
        val question=questions[questionIndex]
        val currentIndex=questionIndex + 1
        val previousIndex=questionIndex-1
        requireView().findViewById<TextView>(R.id.tv_learner_name).text = (learner?.first_name + " " + learner?.last_name).toSafeString()!!.trim()
        requireView().findViewById<TextView>(R.id.tv_learner_startdate).text = Utils.formatAppDate(learner?.started_on.toString()).toString()
        requireView().findViewById<TextView>(R.id.tv_development_area).text = question.development_area_name
        requireView().findViewById<TextView>(R.id.tv_question_counter).text = "$currentIndex/${questions.size}"
        requireView().findViewById<TextView>(R.id.tv_question).text = question.question_text
        // Both groups are cleared first, so a check left from the previous question never carries
        // over when the stored response matches no button.
        requireView().findViewById<RadioGroup>(R.id.rd_response).clearCheck()
        requireView().findViewById<RadioGroup>(R.id.rd_competencies_response).clearCheck()
        // The area comparison ignores case, so any capitalisation of competencies takes this
        // branch.
        if(question.development_area_name!!.toLowerCase()== "competencies"){
            val response=responses.firstOrNull { it.question_id==question.question_id && it.development_area_name!!.toLowerCase()=="competencies"}
            requireView().findViewById<EditText>(R.id.tv_comment).setText(response?.comment)
            // All competency inputs are hidden first, and then only the one that fits answer_type
            // is shown. Any answer_type other than right_left gets the free-text field.
            requireView().findViewById<RadioGroup>(R.id.rd_response).visibility= View.GONE
            requireView().findViewById<EditText>(R.id.tv_competencies_response).visibility= View.GONE
            requireView().findViewById<RadioGroup>(R.id.rd_competencies_response).visibility= View.GONE
            if (question.answer_type==  "right_left"){
                requireView().findViewById<RadioGroup>(R.id.rd_competencies_response).visibility= View.VISIBLE
                // A button is checked only when its label equals the stored response text, which
                // is what saveState writes for radio answers.
                requireView().findViewById<RadioButton>(R.id.rd_left).apply { isChecked = response?.response==this.text.toString() }
                requireView().findViewById<RadioButton>(R.id.rd_right).apply { isChecked = response?.response==this.text.toString() }

            }
            else{
                requireView().findViewById<EditText>(R.id.tv_competencies_response).visibility= View.VISIBLE
                requireView().findViewById<EditText>(R.id.tv_competencies_response).setText(response?.response.toString())

            }
        }
        else{
            // Standard answers are looked up by question id among responses outside the
            // competencies area.
            val response=responses.firstOrNull { it.question_id==question.question_id && it.development_area_name!!.toLowerCase()!="competencies"}
            requireView().findViewById<EditText>(R.id.tv_comment).setText(response?.comment)
            requireView().findViewById<RadioGroup>(R.id.rd_response).visibility= View.VISIBLE
            requireView().findViewById<EditText>(R.id.tv_competencies_response).visibility= View.GONE
            requireView().findViewById<RadioGroup>(R.id.rd_competencies_response).visibility= View.GONE
            requireView().findViewById<RadioButton>(R.id.rd_yes).apply { isChecked = response?.response==this.text.toString() }
            requireView().findViewById<RadioButton>(R.id.rd_no).apply { isChecked = response?.response==this.text.toString() }
            requireView().findViewById<RadioButton>(R.id.rd_developing).apply { isChecked = response?.response==this.text.toString() }

        }
        // There are three cases: last question, first question, and anything else. A single
        // question counts as the last one, so its Back leaves the screen because previousIndex is
        // -1. Each call replaces the earlier listeners.
        if(currentIndex ==questions.size){
            requireView().findViewById<Button>(R.id.btnNext).text=getString(R.string.done)
            requireView().findViewById<Button>(R.id.btnNext).setOnClickListener {
                // The answer on screen is stored first, because saveAssessment reads only the
                // responses list.
                saveState(questionIndex)
                saveAssessment()
            }
            requireView().findViewById<Button>(R.id.btnBack).setOnClickListener {
                if (previousIndex < 0) {
                    activity?.onBackPressed()
                } else {
                    saveState(questionIndex)
                    nextQuestion(previousIndex)
                }
            }
        }
        else if(currentIndex ==1){
            requireView().findViewById<Button>(R.id.btnNext).text=getString(R.string.next)
            requireView().findViewById<Button>(R.id.btnNext).setOnClickListener {
                saveState(questionIndex)
                nextQuestion(currentIndex)
            }
            // On the first question, Back leaves without calling saveState, so the answer on
            // screen is not stored.
            requireView().findViewById<Button>(R.id.btnBack).setOnClickListener {
                activity?.onBackPressed()
            }
        }
        else{
            requireView().findViewById<Button>(R.id.btnNext).text=getString(R.string.next)
            requireView().findViewById<Button>(R.id.btnNext).setOnClickListener {
                saveState(questionIndex)
                nextQuestion(currentIndex)
            }
            requireView().findViewById<Button>(R.id.btnBack).setOnClickListener {
                saveState(questionIndex)
                nextQuestion(previousIndex)
            }
        }
    }

    /**
     * Copies the on-screen answer for questions[questionIndex] into the current learner's
     * response. If nothing is selected or typed, it returns early and leaves the stored response,
     * the comment and the input fields unchanged.
     */
    private fun saveState(questionIndex: Int) {
        val question=questions[questionIndex]
       if( question.development_area_name!!.toLowerCase()=="competencies"){
           // Competency responses are matched by question, learner and an answer_type of
           // right_left or input, ignoring case. If nothing matches, response is null and the
           // writes below do nothing.
           val response=responses.firstOrNull { it.question_id==question.question_id && it.learner_id==learner?.id && (it.answer_type!!.toLowerCase()=="right_left"  || it.answer_type!!.toLowerCase()=="input")}
            if (question.answer_type==  "right_left"){
                if( requireView().findViewById<RadioGroup>(R.id.rd_competencies_response).checkedRadioButtonId == -1){
                    return
                }
                // The stored response is the label of the checked button, which nextQuestion later
                // compares against to restore the selection.
                response?.response = requireView().findViewById<RadioGroup>(R.id.rd_competencies_response).findViewById<RadioButton>(
                        requireView().findViewById<RadioGroup>(
                            R.id.rd_competencies_response
                        ).getCheckedRadioButtonId()
                    ).text.toString()
            }
           else{
                if( requireView().findViewById<EditText>(R.id.tv_competencies_response).text.toString().isEmpty()){
                    return
                }
                response?.response =  requireView().findViewById<EditText>(R.id.tv_competencies_response).text.toString()
            }
            response?.comment=requireView().findViewById<EditText>(R.id.tv_comment).text.toString()
       }
        else{
            if( requireView().findViewById<RadioGroup>(R.id.rd_response).checkedRadioButtonId == -1){
                return
            }
            var response=responses.firstOrNull { it.question_id==question.question_id  && it.learner_id==learner?.id }
            response?.response = requireView().findViewById<RadioGroup>(R.id.rd_response).findViewById<RadioButton>(
                    requireView().findViewById<RadioGroup>(
                        R.id.rd_response
                    ).getCheckedRadioButtonId()
                ).text.toString()
            // Marks are 2 for yes, 1 for developing and 0 for no. Any other checked id leaves
            // marks unchanged.
            when (requireView().findViewById<RadioGroup>(R.id.rd_response).checkedRadioButtonId) {
                za.org.zalvatro.giraffe.R.id.rd_yes -> response?.marks = 2
                za.org.zalvatro.giraffe.R.id.rd_developing -> response?.marks = 1
                za.org.zalvatro.giraffe.R.id.rd_no -> response?.marks = 0
            }
            response?.comment = requireView().findViewById<EditText>(R.id.tv_comment).text.toString()
        }
        // Fields are cleared after every question except the last, so the last answer stays on
        // screen while Done runs saveAssessment.
        if((questions.size-1)!=questionIndex){
            requireView().findViewById<EditText>(R.id.tv_competencies_response).setText("")
            requireView().findViewById<EditText>(R.id.tv_comment).setText("")
        }
    }
    /**
     * Splits the answered responses by area and saves each group. It stops with a toast when no
     * standard question is answered, even if competency answers exist.
     */
    private fun saveAssessment() {
        val age_group_id=arguments!!.getInt("age_group_id")
        val learnerResponses= responses.filter { it.response!!.isNotEmpty() && it.development_area_name!!.toLowerCase()!="competencies" }
        val competenciesResponses= responses.filter { it.response!!.isNotEmpty() && it.development_area_name!!.toLowerCase()=="competencies" }
        if(learnerResponses.isEmpty()){
            Toast.makeText(activity, "Please provide response to at least one assessment question.", Toast.LENGTH_SHORT).show()
            return
        }
        val loader=activity?.let { showloader(it) }
        // Counts outstanding saves: 2 when there are competency answers, otherwise 1. Each save
        // callback decrements it, and only the call that reaches 0 opens the results. For example,
        // 2 to 1 does nothing, and 1 to 0 posts fetchAssessmentResult. An atomic counter lets
        // callbacks from both threads decrement it safely.
        val pendingSaves = AtomicInteger(if (competenciesResponses.isNotEmpty()) 2 else 1)
        val saved: () -> Unit = {
            if (pendingSaves.decrementAndGet() == 0) activity?.runOnUiThread {
                fetchAssessmentResult()
            }
        }
        thread {
            // The result screen is opened once every save has called back. Each save runs on
            // its own thread, so the two saves have no fixed order relative to each other.
            DataFacade(activity).assessmentRepository.saveLearnerAssessmentResponse(age_group_id,learnerResponses, saved)
            // The loader closes when the save call returns on this thread.
            loader?.dismiss()
        }
        if(competenciesResponses.isNotEmpty()) {
            val competenciesLoader=activity?.let { showloader(it) }
            thread {
                // This save has its own loader and thread, and it shares the saved callback with
                // the standard save.
                DataFacade(activity).assessmentRepository.saveCompetenciesLearnerAssessmentResponse(age_group_id,competenciesResponses, saved)
                competenciesLoader?.dismiss()
            }
        }
    }
    /**
     * Loads earlier answers before the first question is shown. Duplicate learner ids are removed
     * for the queries, and the age group comes from the arguments.
     */
    private fun fetchAssessmentBreakup() {
        var loader:Dialog? =null
        val learner_ids = arguments?.getStringArray("assessment_learners")?.distinct()!!
        val age_group_id=arguments!!.getInt("age_group_id")
        loader=activity?.let { showloader(it) }
            thread {
                val assessmentRepository=DataFacade(activity).assessmentRepository
                // The competencies query starts only inside the standard callback, so
                // autoResponses receives both result lists together, and nextQuestion(0) is posted
                // only after both have arrived.
                assessmentRepository.getLearnerAssessmentResponses(age_group_id,null,learner_ids) { data ->
                    assessmentRepository.getCompetenciesLearnerAssessmentResponses(age_group_id,learner_ids){ competencies_data ->
                        autoResponses(data,competencies_data)
                        activity?.runOnUiThread {
                            nextQuestion(0)
                        }
                    }
                }
                // The loader closes when getLearnerAssessmentResponses returns on this thread.
                loader?.dismiss()
            }
    }

    /**
     * Builds a non-cancellable dialog that names every selected learner. Names are first and last
     * name, separated by ", ". Both buttons close the dialog and go back.
     */
    private fun showConfirmationDialog() {
        val layoutInflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.assess_learner_step9, null)
        val dialog = Dialog(activity!!)
        val okBtn = view.findViewById<Button>(za.org.zalvatro.giraffe.R.id.btnClose)
        val anotherBtn = view.findViewById<Button>(R.id.btnAnother)
        val message = view.findViewById<TextView>(R.id.tv_message)
        val learner_names=StringBuilder()
        val learner_ids = arguments?.getStringArray("assessment_learners")?.distinct()
        DataManager.Factory.learnerSearchResults.filter { learner_ids != null && learner_ids.contains(it.id) }.forEach { learner ->
            if (learner_names.isNotEmpty()) {
                learner_names.append(", ")
            }
            // Trimming drops the stray space when one name part is blank.
            learner_names.append((learner.first_name+" "+learner.last_name).trim())
        }
        message.text =getString(R.string.assessment_complete_for_learner,learner_names)
        anotherBtn.setOnClickListener {
            dialog.dismiss()
            activity?.onBackPressed()
        }
        okBtn.setOnClickListener{
            dialog.dismiss()
            activity?.onBackPressed()
        }
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.setCancelable(false)
        dialog.window?.attributes = lp
        // Calling setLayout after assigning the attributes makes the final height wrap its content
        // while the width stays full.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }
    /**
     * Runs on the UI thread after every save has called back. It needs learner, with its
     * age_group_id and id, or the !! throws. It builds one row per standard question for that
     * learner's age group, taken from the learner rather than from the age_group_id argument.
     */
    internal fun fetchAssessmentResult() {
        var loader:Dialog? =null
        val age_group_id: Int = learner?.age_group_id!!
        val id = learner?.id!!
        // Resetting here means each run starts from an empty list before both fetches append to
        // it.
        assessment_result_responses= mutableListOf<AssessmentResponse>()
        loader=activity?.let { showloader(it) }
        thread {
            val assessmentRepository=DataFacade(activity).assessmentRepository
            assessmentRepository.getLearnerAssessmentQuestions(age_group_id,null) { queries ->
                assessmentRepository.getLearnerAssessmentResponses(age_group_id,null, listOf(id)) { results ->
                    queries.forEach {
                        // Every question gets a row even without a saved answer. In that case
                        // response, comment and created_at come from toSafeString on a missing
                        // value.
                        assessment_result_responses.add(
                            AssessmentResponse(
                                development_area_id = it.development_area_id,
                                development_area_name = it.development_area_name,
                                response = results.firstOrNull { it1 -> it1.question_id == it.question_id }?.response.toSafeString()!!,
                                comment = results.firstOrNull { it1 -> it1.question_id == it.question_id }?.comment.toSafeString()!!,
                                question_text = it.question_text,
                                learner_id = id,
                                question_id = it.question_id,
                                created_at = results.firstOrNull { it1 -> it1.question_id == it.question_id }?.created_at.toSafeString()!!,
                                )
                        )
                    }
                    // Competencies are fetched only after the standard rows are added, which keeps
                    // standard rows first in the list.
                    activity?.runOnUiThread {
                        fetchCompetenciesAssessmentResult()
                    }
                }
            }
            loader?.dismiss()
        }
    }
    /**
     * Appends competency rows the same way as fetchAssessmentResult. It then opens the result page
     * as editable, since is_read_only is false, passing this learner's id and the combined rows.
     */
    internal fun fetchCompetenciesAssessmentResult() {
        val age_group_id: Int = learner?.age_group_id!!
        val id = learner?.id!!
        thread {
            val assessmentRepository=DataFacade(activity).assessmentRepository
            assessmentRepository.getCompetenciesLearnerAssessmentQuestions(age_group_id) { queries ->
                assessmentRepository.getCompetenciesLearnerAssessmentResponses(age_group_id, listOf(id)) { results ->
                    queries.forEach {
                        assessment_result_responses.add(
                            AssessmentResponse(
                                development_area_id = it.development_area_id,
                                development_area_name = it.development_area_name,
                                response = results.firstOrNull { it1 -> it1.question_id == it.question_id }?.response.toSafeString()!!,
                                comment = results.firstOrNull { it1 -> it1.question_id == it.question_id }?.comment.toSafeString()!!,
                                question_text = it.question_text,
                                learner_id = id,
                                question_id = it.question_id,
                                created_at = results.firstOrNull { it1 -> it1.question_id == it.question_id }?.created_at.toSafeString()!!,
                                )
                        )
                    }
                    activity?.runOnUiThread {
                        val fragment = ViewLastAssessmentStep1Fragment()
                        val args = Bundle()
                        args.putBoolean("is_read_only",false)
                        args.putString("learner_id",id)
                        args.putParcelableArray("learner_assessment_responses",assessment_result_responses.toTypedArray())
                        fragment.arguments = args
                        // If HomeScreen.homeScreen is null, the page is not loaded.
                        HomeScreen.homeScreen?.loadPage(fragment)
                    }
                }
            }
        }
    }
}
