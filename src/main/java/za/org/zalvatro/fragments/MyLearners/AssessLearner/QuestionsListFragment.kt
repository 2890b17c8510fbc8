/*
 * Lets a user answer a set of assessment questions for several learners at once, then saves the
 * answers. When the view is created, fetchAssessmentBreakup loads any saved responses on a worker
 * thread. autoResponses turns them into one editable response per question and learner in the
 * shared responses list, and databind then shows them through nested RecyclerViews: an outer row
 * for each question, holding an inner row for each learner. The inner row holders write radio and
 * text choices straight into those shared response objects. saveAssessment copies comments back
 * from the visible EditTexts, keeps only the filled responses and sends them to the repository.
 * Every step reads the fragment arguments, so they must be set before the view is created.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentArea
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.Learner

/**
 * Questions List to respond to
 */
class QuestionsListFragment : Fragment(), View.OnClickListener {
    /**
     * Filled by autoResponses, changed in place by the inner row holders (response and marks) and
     * by saveAssessment (comment), then filtered on save; it stays empty until the fetch callback
     * runs.
     */
    private val responses: MutableList<AssessmentResponse> = mutableListOf()
    /**
     * Replaced by autoResponses from the assessment_questions argument, and handed to the outer
     * adapter by databind, which must therefore run after it.
     */
    private var questions: MutableList<AssessmentQuestion> =  mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.questions_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Done stays hidden until databind has bound the loaded data, so a click can't reach
        // saveAssessment while responses is still empty.
        view.findViewById<Button>(R.id.btnDone).visibility = View.GONE
        // Only starts the background load; the rest of this setup runs without waiting for it.
        fetchAssessmentBreakup()

        // read-only
        val readOnly = arguments?.getBoolean("read_only") == true

        // In read-only mode the same button is relabelled, and onClick navigates back with it
        // instead of saving.
        if(readOnly){
            view.findViewById<Button>(R.id.btnDone).text ="Back"
        }

        view.findViewById<Button>(R.id.btnDone).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnDone ->{
                // Read again on each click; a missing argument or missing bundle counts as false
                // because of the == true test.
                val readOnly = arguments?.getBoolean("read_only")

                if(readOnly == true){
                    activity?.onBackPressed()
                }else{
                    saveAssessment()
                }
            }
        }
    }

    /**
     * Builds one response per question per learner, question-major and learner-minor, in the order
     * of the assessment_learners argument. saveAssessment finds each row's entry by question and
     * learner, since the rows follow learnerSearchResults order instead.
     */
    private fun autoResponses(results :  List<AssessmentResponse>) {
        // Ids are used as given here, duplicates included, whereas databind,
        // fetchAssessmentBreakup and showConfirmationDialog call distinct on the same argument.
        val assessmentLearners = arguments?.getStringArray("assessment_learners")
        // The assessment_questions argument is required here, since the cast to a non-null List
        // fails when it is absent.
        questions = (arguments?.getParcelableArray("assessment_questions")?.toMutableList() as List<AssessmentQuestion>) as MutableList<AssessmentQuestion>

        for (question in questions) {
            if (assessmentLearners != null) {
                for (learner in assessmentLearners) {
                    // Picks the saved answer for this question and learner, if one exists. With no
                    // match, score and comment are whatever toSafeString gives for null, so every
                    // question and learner pair still gets an entry.
                    val response = results.firstOrNull { r -> r.question_id == question.question_id && r.learner_id == learner}
                    var score = (response?.response).toSafeString()
                    var comment = (response?.comment).toSafeString()

                    // Area name and answer type are copied from the question, so the inner adapter
                    // can choose the input widget for each response. Example: 2 questions and
                    // learners [a, b] give 4 entries in the order q1a, q1b, q2a, q2b.
                    responses.add(AssessmentResponse(
                        development_area_id = question.development_area_id,
                        development_area_name = question.development_area_name,
                        learner_id = learner,
                        question_id = question.question_id,
                        response = score,
                        comment = comment,
                        answer_type = question.answer_type
                    ))
                }
            }
        }
    }

    private fun databind(){
        // Used only for the heading text set below.
        val assessmentArea = (arguments?.getParcelable("assessment_area") as AssessmentArea?)
        val assessmentLearners = (arguments?.getStringArray("assessment_learners")?.distinct() as? List<String>)
        // Rows follow the order of DataManager.learnerSearchResults, not the argument order, and
        // an id missing from that shared list gets no row at all.
        val learnerList = DataManager.learnerSearchResults.filter { l-> assessmentLearners?.contains(l.id) == true }
        // activity!! throws if the fragment is detached by the time this posted block runs.
        val adapter = AssessmentQuestionAdapter(activity!!, questions, learnerList)

        requireView().findViewById<RecyclerView>(R.id.rv_questions_list).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rv_questions_list).isNestedScrollingEnabled = false
        requireView().findViewById<TextView>(R.id.tv_development_area).text = assessmentArea?.development_area_name
        // Done is shown only now, once questions, responses and the adapter all exist.
        requireView().findViewById<Button>(R.id.btnDone).visibility = View.VISIBLE
    }

    private fun saveAssessment() {
        // Used only to refuse an empty save; memResponse is filtered again below, after the
        // comments are copied in. Example: 2 questions × 3 learners with one radio picked gives
        // one filled entry, which is enough to go on.
        var filledResponses = responses.filter { r->r.response!!.isNotEmpty() }

        if (filledResponses.isEmpty()) {
            Toast.makeText(activity, "Please provide response to at least one assessment question.", Toast.LENGTH_SHORT).show()
            return
        }

        val assessmentLearners = arguments?.getStringArray("assessment_learners")
        // Built the same way as in databind, so tag k on a row's comment field matches
        // learnerList[k].
        val learnerList = DataManager.learnerSearchResults.filter { l-> assessmentLearners?.contains(l.id) == true }
        var progressDialog: Dialog? = null
        var i = 0

        if (requireView().findViewById<RecyclerView>(R.id.rv_questions_list) != null) {
            val rvQuestions: ViewGroup = requireView().findViewById(R.id.rv_questions_list)

            // Comments live only in the EditTexts, so they are read from the row views here rather
            // than from the response objects. The index i assumes row q holds the question of
            // responses[q * learnerCount + k]; the row tagged k is learnerList[k].
            for (q in 0 until rvQuestions.childCount) {
                val qChild: View = rvQuestions.getChildAt(q)
                // Resolves the child to its item root; the !! throws if the list has no layout
                // manager.
                val v1: View? = requireView().findViewById<RecyclerView>(R.id.rv_questions_list).layoutManager
                    ?.findContainingItemView(qChild)!!

                // Comment fields are tagged with the learner's position inside each question row
                if (v1 != null && assessmentLearners != null) {
                    var k=0
                    for (qr in 0 until learnerList.size) {
                        // Looks up the Int tag that the inner onBindViewHolder sets to the row
                        // position. Only attached children are counted by childCount, so questions
                        // scrolled out of view are not visited.
                        var v = v1.findViewWithTag<EditText>(k)
                        var t = v.text.toString()
                        // first throws if no response matches this question and learner.
                        responses.first { r -> r.question_id == responses[i].question_id && r.learner_id == learnerList[k].id }.comment = t
                        i++
                        k++
                    }
                    // Skips the entries of argument ids that have no row in learnerList, so i
                    // lands on the next question's block. Example: 3 ids with 2 in the list give 2
                    // + 1 = 3 steps per question.
                    i += assessmentLearners.size - learnerList.size
                }
            }
        }

        // Bundle.getInt gives 0 for a missing key, so the throw fires only when there is no
        // arguments bundle at all.
        val assessmentAgeGroup = arguments?.getInt("age_group_id") ?: throw java.lang.NullPointerException()
        var memResponse = responses.filter { r-> r.response!!.isNotEmpty() }
        // The save call is chosen only from the first filled response's area name. "competencies"
        // in any letter case goes to the competencies save and any other name to the learner
        // assessment save; a null name makes the !! throw.
        var assessmentType = memResponse[0].development_area_name!!.lowercase()
        if(assessmentType == "competencies"){
            progressDialog = activity?.let { showloader(it) }
            // The repository is called on a worker thread, and its completion callback posts the
            // confirmation dialog back to the UI thread.
            thread(start = true) {
                DataFacade(activity).assessmentRepository.saveCompetenciesLearnerAssessmentResponse(
                    assessmentAgeGroup,
                    memResponse){
                    activity?.runOnUiThread{
                        showConfirmationDialog()
                    }
                }

                // Dismissed from the worker thread once the save call returns.
                progressDialog?.dismiss()
            }
        }else{
            progressDialog = activity?.let { showloader(it) }
            thread(start = true) {
                // Same flow as the competencies branch, but through the general learner assessment
                // save.
                DataFacade(activity).assessmentRepository.saveLearnerAssessmentResponse(
                    assessmentAgeGroup,
                    memResponse){
                    activity?.runOnUiThread{
                        showConfirmationDialog()
                    }
                }

                // Dismissed from the worker thread once the save call returns.
                progressDialog?.dismiss()
            }
        }
    }

    private fun fetchAssessmentBreakup() {
        // Duplicates are removed, and a missing argument becomes an empty list.
        val assessmentLearners = (arguments?.getStringArray("assessment_learners")?.distinct() as? List<String>) ?: listOf()
        val assessmentAgeGroup = arguments?.getInt("age_group_id") ?: throw java.lang.NullPointerException()
        // An area id of 0 selects the competencies responses below.
        val assessmentArea = arguments?.getInt("assessment_area_id") ?: throw java.lang.NullPointerException()

        /** Optional progress dialog for async long running tasks */
        var progressDialog: Dialog? = null

        progressDialog = activity?.let { showloader(it) }
        thread(start = true) {
            val assessmentRepository = DataFacade(activity).assessmentRepository

            // The competencies query runs inside the callback of the per-area query, so each load
            // makes both requests even though only one result is used.
            assessmentRepository.getLearnerAssessmentResponses(
                assessmentAgeGroup, assessmentArea, assessmentLearners
            ) {result: List<AssessmentResponse> ->
                assessmentRepository.getCompetenciesLearnerAssessmentResponses(
                    assessmentAgeGroup, assessmentLearners
                ){
                    // Area id 0 seeds the form from the competencies responses; any other id uses
                    // the per-area responses.
                    result1 : List<AssessmentResponse> ->
                        if(assessmentArea == 0){
                            autoResponses(result1)
                        }else{
                            autoResponses(result)
                        }

                    /** Update the UI they can only be on the main thread */
                    activity?.runOnUiThread {
                        // databind is posted only after autoResponses has filled questions and
                        // responses, so the adapters never see the empty starting lists.
                        databind()
                    }
                }
            }

            /** Remove the progress dialog */
            progressDialog?.dismiss()
        }
    }

    /**
     * Shows a full-width dialog that can't be cancelled and lists the assessed learners, with one
     * button that goes back a step and one that leaves the whole assessment flow.
     */
    private fun showConfirmationDialog() {
        val layoutInflater =  activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        val view: View = (layoutInflater as LayoutInflater).inflate(R.layout.assess_learner_step9, null)
        val dialog: Dialog = Dialog(activity!!)
        val mBtnClose: Button = view.findViewById(R.id.btnClose)
        val mBtnAnotherId = view.findViewById(R.id.btnAnother) as Button
        val mBtnAnotherRegistration = view.findViewById(R.id.tv_message) as TextView


        val learnerList = StringBuilder()
        val assessmentLearners = (arguments?.getStringArray("assessment_learners")?.distinct() as? List<String>)
        val learners = DataManager.learnerSearchResults.filter { l-> assessmentLearners?.contains(l.id) == true }
        // Each name is trimmed and ends in a newline, e.g. "Ann Lee\nBo Kim\n", and that text
        // fills the string resource's argument.
        learners.forEach { l->
            learnerList.append("${l.first_name+ " "+l.last_name}".trim()+"\n")
        }

        mBtnAnotherRegistration.text = getString(R.string.assessment_complete_for_learner,learnerList)
        // Goes back one step, to the previous screen of the assessment.
        mBtnAnotherId.setOnClickListener {
            dialog.dismiss()
            activity?.onBackPressed()
        }
        mBtnClose.setOnClickListener {
            val supportFragmentManager = activity?.supportFragmentManager
            dialog.dismiss()
            // Pops the back stack up to and including the entry named "Assessment".
            supportFragmentManager?.popBackStack("Assessment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }

        val wmlp = WindowManager.LayoutParams()
        wmlp.copyFrom(dialog.window?.attributes)
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.gravity = Gravity.CENTER
        // A window feature has to be requested before setContentView, so this call must stay ahead
        // of the next line.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.setCancelable(false)
        dialog.window?.attributes = wmlp
        // Sets the final size: the height ends up WRAP_CONTENT, replacing the MATCH_PARENT put
        // into wmlp above.
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    /**
     * Outer adapter with one row per question; each row hosts an inner list with one row per
     * learner.
     */
    inner class AssessmentQuestionAdapter(
        private val context: Context,
        private val questionList: List<AssessmentQuestion>,
        private val learnerList: List<Learner>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val layoutInflater: LayoutInflater

        inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvQuestion: TextView
            val tvQuestionCounter: TextView
            val rvLearnersList: RecyclerView

            init {
                tvQuestion = itemView.findViewById(R.id.tv_question)
                tvQuestionCounter = itemView.findViewById(R.id.tv_question_counter)
                rvLearnersList = itemView.findViewById(R.id.rv_learners_list)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = layoutInflater.inflate(R.layout.assessment_list_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder: ViewHolder = holder as ViewHolder
            val question: AssessmentQuestion = questionList[position]
            // Takes the shared response objects for this question, not copies, so edits made in
            // the inner rows land in responses.
            var questionResponses = responses.filter { r -> r.question_id == question.question_id }

            viewHolder.tvQuestion.text = question.question_text
            viewHolder.tvQuestionCounter.text = "${position + 1}/${questionList.size}"
            // A new inner adapter is made each time a question row binds.
            val nestedAdapter = AssessmentLearnerAdapter(context, learnerList, questionResponses)
            viewHolder.rvLearnersList.adapter = nestedAdapter
            viewHolder.rvLearnersList.isNestedScrollingEnabled = false
        }

        override fun getItemCount(): Int {
            return questionList.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Returning the position gives each row its own view type, so RecyclerView never reuses
         * one position's holder for another.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        inner class AssessmentLearnerAdapter(
            private val context: Context,
            private val learnerList: List<Learner>,
            private val responseList: List<AssessmentResponse>
        ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            private val layoutInflater: LayoutInflater

            inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
                val tvLearner: TextView
                val rdResponse: RadioGroup
                val rdYes: RadioButton
                val rdNo: RadioButton
                val rdDeveloping: RadioButton
                val rdCompetenciesResponse: RadioGroup
                val rdLeft: RadioButton
                val rdRight: RadioButton
                val tv_competencies_answer: EditText
                val tv_comment: EditText
                /**
                 * Set at the end of bind; the listeners below write into this object, so on a
                 * fresh holder they change nothing until it is set.
                 */
                var data: AssessmentResponse? = null

                init {
                    tvLearner = itemView.findViewById(R.id.tv_learner)
                    rdResponse = itemView.findViewById(R.id.rd_response)
                    rdYes = rdResponse.findViewById(R.id.rd_yes)
                    rdNo = rdResponse.findViewById(R.id.rd_no)
                    rdDeveloping = rdResponse.findViewById(R.id.rd_developing)
                    rdCompetenciesResponse = itemView.findViewById(R.id.rd_competencies_response)
                    rdLeft = rdCompetenciesResponse.findViewById(R.id.rd_left)
                    rdRight = rdCompetenciesResponse.findViewById(R.id.rd_right)
                    tv_competencies_answer =itemView.findViewById(R.id.tv_competencies_answer)
                    tv_comment = itemView.findViewById(R.id.tv_comment)

                    // Stores the picked radio's label text as the response, along with marks: yes
                    // 2, developing 1, no 0. The -1 check skips the event that clearCheck fires.
                    rdResponse.setOnCheckedChangeListener { it, checkedId ->
                        if (it.checkedRadioButtonId > -1) {
                            data?.response = (it.findViewById<View>(it.checkedRadioButtonId) as RadioButton).text.toString()

                            when {
                                it.checkedRadioButtonId == R.id.rd_developing
                                    -> data?.marks = 1
                                it.checkedRadioButtonId == R.id.rd_no
                                    -> data?.marks = 0
                                it.checkedRadioButtonId == R.id.rd_yes
                                    -> data?.marks = 2
                            }
                        }
                    }
                    // Left/right answers store only the label text; no marks are set for them.
                    rdCompetenciesResponse.setOnCheckedChangeListener { it, checkedId ->

                        if (it.checkedRadioButtonId > -1) {
                            data?.response = (it.findViewById<View>(it.checkedRadioButtonId) as RadioButton).text.toString()
                        }
                    }
                    tv_competencies_answer.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                        }

                        // Copies the full text into the response on every keystroke.
                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                            data?.response = tv_competencies_answer.text.toString()
                        }

                        override fun afterTextChanged(v: Editable) {
                        }
                    })
                }

            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                val view: View = layoutInflater.inflate(R.layout.assessment_list_item_row, parent, false)
                return ViewHolder(view)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val viewHolder: ViewHolder = holder as ViewHolder
                val learner: Learner = learnerList[position]

                viewHolder.tvLearner.text = "${learner.first_name + " "+learner.last_name}"
                viewHolder.rdResponse.clearCheck()
                viewHolder.rdCompetenciesResponse.clearCheck()
                viewHolder.tv_competencies_answer.text = Editable.Factory.getInstance().newEditable("")

                // This learner's response to the current question, or null if no entry exists for
                // the learner.
                val questionAnswer = responseList.firstOrNull { r -> r.learner_id == learner.id }
                // All three input widgets are hidden first, and then exactly one is shown:
                // left/right radios for competencies with answer type right_left, free text for
                // other competencies, and yes/no/developing otherwise.
                viewHolder.rdResponse.visibility = View.GONE
                viewHolder.rdCompetenciesResponse.visibility = View.GONE
                viewHolder.tv_competencies_answer.visibility = View.GONE
                val area = questionAnswer?.development_area_name?.lowercase()
                if (area == "competencies") {
                    if(questionAnswer?.answer_type == "right_left") {
                        viewHolder.rdCompetenciesResponse.visibility = View.VISIBLE
                        viewHolder.rdRight.isChecked = questionAnswer?.response == viewHolder.rdRight.text.toString()
                        viewHolder.rdLeft.isChecked = questionAnswer?.response == viewHolder.rdLeft.text.toString()
                    } else {
                        viewHolder.tv_competencies_answer.visibility = View.VISIBLE
                        viewHolder.tv_competencies_answer.text = Editable.Factory.getInstance().newEditable(questionAnswer?.response.toString())
                    }
                }else{
                    viewHolder.rdResponse.visibility = View.VISIBLE
                    viewHolder.rdYes.isChecked = questionAnswer?.response == viewHolder.rdYes.text.toString()
                    viewHolder.rdNo.isChecked = questionAnswer?.response == viewHolder.rdNo.text.toString()
                    viewHolder.rdDeveloping.isChecked = questionAnswer?.response == viewHolder.rdDeveloping.text.toString()
                }
                viewHolder.tv_comment.setText(questionAnswer?.comment)
                // The position tag is the Int that saveAssessment passes to findViewWithTag to
                // find this learner's comment.
                viewHolder.tv_comment.tag = position
                // Assigned last, so on a fresh holder the isChecked and text changes above don't
                // write into any response.
                viewHolder.data = questionAnswer
            }

            override fun getItemCount(): Int {
                return learnerList.size
            }

            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            /**
             * As in the outer adapter, one view type per position keeps holders from being shared
             * between learner rows.
             */
            override fun getItemViewType(position: Int): Int {
                return position
            }

            init {
                layoutInflater = LayoutInflater.from(context)
            }
        }

        init {
            layoutInflater = LayoutInflater.from(context)
        }
    }
}
