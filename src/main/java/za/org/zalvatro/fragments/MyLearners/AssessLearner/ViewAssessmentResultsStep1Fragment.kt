/*
 * Lets the user choose an age group, a class and a name keyword, or the whole school, and then
 * builds the assessment result screens for the matching learners. A click on Next or on the school
 * button first runs fetchLearners on a worker thread. That method stores the filtered learners in
 * DataManager.Factory.learnerSearchResults and calls back on the UI thread only when at least one
 * learner matched. The summary methods read that shared list to pick non-dormant learner ids, load
 * questions and responses through DataFacade's assessmentRepository, and keep only learners whose
 * response count equals the question count. The school path opens
 * ViewAssessmentResultsStep2Fragment, while the age group path chains into
 * fetchCompetenciesAssessmentAgeGroupSummary, which appends competency data before opening
 * ViewAssessmentResultsStep3Fragment.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.ClassInfo

/**
 * The fragment is its own click listener for the three buttons, so every click goes through
 * onClick.
 */
class ViewAssessmentResultsStep1Fragment : Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_assessment_results_step1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The AgeGroupInfo instance is reset before fetchAgeGroups reads
        // DataManager.Factory.ageGroupInfoList, so the spinner is built only after the reset.
        DataManager.Factory.resetInstance(AgeGroupInfo::class.java)

        // Both spinners are filled before the listeners are attached, and the Next path relies on
        // index 0 of each holding the placeholder entry added by these methods.
        fetchAgeGroups()
        fetchClasses()

        view.findViewById<Button>(R.id.tvBack).setOnClickListener(this)
        view.findViewById<Button>(R.id.tvNext).setOnClickListener(this)
        view.findViewById<Button>(R.id.btnSchoolResults).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // This reset runs on every click, including clicks whose id matches no branch.
        DataManager.Factory.resetInstance(AgeGroupInfo::class.java)
        when(v?.id) {
            // Views are matched against ids from za.org.zalvatro.giraffe.R, while the listeners
            // were registered with za.org.zalvatro.R ids. A click is handled only when both give
            // the same value.
            za.org.zalvatro.giraffe.R.id.tvBack -> {
                activity?.onBackPressed()
            }
            za.org.zalvatro.giraffe.R.id.tvNext -> {
                // formValid checks only the age group spinner. If the class spinner is still on
                // its placeholder, the placeholder ClassInfo's id becomes the class filter.
                if (formValid()) {
                    val ageGroupInfo = requireView().findViewById<Spinner>(R.id.spinner_lookup_age_group).selectedItem as AgeGroupInfo
                    val classInfo = requireView().findViewById<Spinner>(R.id.spinner_lookup_class).selectedItem as ClassInfo
                    // The keyword is always a non-null string on this path, so the name test in
                    // fetchLearners always runs here. The age group summary starts only after
                    // learners have been stored and at least one matched.
                    fetchLearners(requireView().findViewById<EditText>(R.id.txtKeyword).text.toString(), ageGroupInfo.id, classInfo.id) {
                        // formValid has rejected index 0, so ageGroupInfo is a real entry, and its
                        // id selects the group to summarise.
                        fetchAssessmentAgeGroupSummary(ageGroupInfo.id!!)
                    }
                }
            }
            za.org.zalvatro.giraffe.R.id.btnSchoolResults -> {
                // Passing null for every filter keeps every learner of the school, so
                // learnerSearchResults holds the whole school before the school summary reads it.
                fetchLearners(null, null, null) {
                    fetchAssessmentSchoolSummary()
                }
            }
        }
    }

    private fun formValid(): Boolean {
        // Index 0 is the placeholder that fetchAgeGroups inserts, so this rejects the case where
        // no real age group is chosen.
        if (requireView().findViewById<Spinner>(R.id.spinner_lookup_age_group).selectedItemPosition == 0) {
            Toast.makeText(activity, "Please select at least one Age Group", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    private fun fetchAgeGroups() {
        // Only age groups with minAge above zero are offered. fetchAssessmentSchoolSummary applies
        // the same filter, so both paths cover the same set of groups.
        val ageGroupInfoList  = DataManager.Factory.ageGroupInfoList.filter{it.minAge > 0}.toMutableList()
        val dummyAgeGroup = AgeGroupInfo()
        dummyAgeGroup.label = resources.getString(R.string.select_an_age_group)
        // A blank AgeGroupInfo carrying only a label goes first so the spinner opens on a prompt.
        // formValid depends on it sitting at index 0.
        ageGroupInfoList.add(0, dummyAgeGroup)
        val adapter =
            ArrayAdapter<AgeGroupInfo>(activity!!, R.layout.custom_spinner_item, ageGroupInfoList)
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinner_lookup_age_group).adapter = adapter
    }

    private fun fetchClasses() {
        val classInfoList  = DataManager.Factory.classInfoList.toMutableList()
        val dummyClass = ClassInfo()
        dummyClass.name = resources.getString(R.string.select_a_class)
        // As with age groups, a label-only ClassInfo sits at index 0, but no check stops it from
        // being submitted.
        classInfoList.add(0, dummyClass)
        val adapter =
            ArrayAdapter<ClassInfo>(activity!!, R.layout.custom_spinner_item, classInfoList)
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinner_lookup_class).adapter = adapter
    }

    //Fetch learners at your school, filtered by name, age group and class
    private fun fetchLearners(nameFilter: String?, ageGroupId: Int?, classId: String?, callback: () -> Unit) {
        // The school id is read on the calling thread before the worker starts, so a null id makes
        // the !! throw here and not inside the thread.
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val dialog = activity?.showloader()
        //fetch all learners at the school
        thread(start = true) {
            // A new DataFacade is created on the worker thread for each call.
            val dataFacade = DataFacade(activity)

            dataFacade.learnerRepository.findLearners(schoolId!!) { learners ->
                //filter the learners according to the supplied parameters
                val filteredLearners = learners.filter {
                    // Each learner starts as a match and every non-null filter narrows it. The
                    // name test assigns directly because it runs first. For example, nameFilter
                    // "an" matches "Anna Smith" through its lowercase form "anna smith", but
                    // ageGroupId 3 against a learner with age_group_id 4 then turns the result
                    // false.
                    var isMatchingLearner = true

                    if (nameFilter != null) {
                        isMatchingLearner =
                            ("${it.first_name} ${it.last_name}"
                                .toLowerCase().contains(nameFilter.toLowerCase()))
                    }

                    if (ageGroupId != null) {
                        isMatchingLearner = isMatchingLearner && (it.age_group_id == ageGroupId)
                    }

                    if (classId != null) {
                        isMatchingLearner = isMatchingLearner && (it.class_id == classId)
                    }

                    isMatchingLearner
                }

                // Results go to shared state rather than to the callback. Both summary methods
                // read learnerSearchResults, so they must run after this assignment.
                DataManager.Factory.learnerSearchResults = filteredLearners

                //run callback on the ui thread
                activity?.runOnUiThread {
                    // The callback runs only when at least one learner matched. Otherwise the user
                    // sees a toast and the flow stops.
                    if (DataManager.Factory.learnerSearchResults.isEmpty()) {
                        activity!!.runOnUiThread {
                            Toast.makeText(activity, "No learner found for the selected criteria", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        callback();
                    }
                }
            }

            // The loader is dismissed on the worker thread once findLearners returns.
            dialog?.dismiss()
        }
    }

    private fun fetchAssessmentSchoolSummary() {

        // Questions and responses for every selectable age group are requested at once, with each
        // id asserted non-null.
        val ageGroupIds = DataManager.Factory.ageGroupInfoList.filter{it.minAge > 0}.map { it.id!!}

        val dialog = activity?.showloader()

        thread(start = true) {
            val assessmentRepository = DataFacade(activity).assessmentRepository
            // Responses are fetched inside the questions callback, so both lists are in scope when
            // the grouping below runs.
            assessmentRepository.getLearnerAssessmentQuestions(ageGroupIds) { questions ->
                //fetch all assessment responses for the supplied age groups
                assessmentRepository.getLearnerAssessmentResponses(ageGroupIds) { responses ->

                    val completeResponses = mutableListOf<AssessmentResponse>()

                    //put Questions into maps, where the key is the Age Group
                    val groupedQuestions = mutableMapOf<Int?, MutableList<AssessmentQuestion>>()
                    // Questions are grouped by age_group_id. For example, q1 and q2 in group 3
                    // with q3 in group 4 give {3: [q1, q2], 4: [q3]}.
                    questions.forEach {
                        if (groupedQuestions.containsKey(it.age_group_id)) {
                            groupedQuestions[it.age_group_id]?.add(it)
                        } else {
                            groupedQuestions.put(
                                it.age_group_id,
                                mutableListOf(it)
                            )
                        }
                    }

                    // Each age group is checked on its own because each group has its own number
                    // of questions.
                    for (groupedEntry in groupedQuestions) {

                        //fetch the learners in that age group who haven't been marked as dormant
                        val learnerIdsByAgeGroup = DataManager.Factory.learnerSearchResults
                            .filter { it.age_group_id == groupedEntry.key && it.is_dormant == false.toInt() }.map { it.id.toSafeString() }

                        //keep the responses to the questions of this age group
                        val responsesForAgeGroup =
                            responses.filter { groupedEntry.value.map { it.question_id }.contains(it.question_id) }

                        //transform List<AssessmentResponse> into a Map<learnerId, List<AssessmentResponse>>
                        val responsesAsMap = mutableMapOf<String?, MutableList<AssessmentResponse>>()
                        // Responses to this group's questions are grouped by learner_id so that
                        // each learner's count can be compared with the group's question count.
                        responsesForAgeGroup.forEach {
                            if (responsesAsMap.containsKey(it.learner_id)) {
                                responsesAsMap[it.learner_id]?.add(it)
                            } else {
                                responsesAsMap.put(
                                    it.learner_id,
                                    mutableListOf(it)
                                )
                            }
                        }

                        //TEST 1::::::: Assert that each learner has a response to each question
                        //Compute the identities (learnerIds) of learners with a complete set of assessment responses
                        val learnersWithCompleteResponses = mutableMapOf<String?, MutableList<AssessmentResponse>>()
                        responsesAsMap.forEach {
                            // A learner is complete when their number of responses to this group's
                            // questions equals the group's question count. With 3 questions, a
                            // learner with 3 responses is kept and one with 2 is dropped.
                            if (it.value.size == groupedEntry.value.size) {
                                learnersWithCompleteResponses.put(it.key, it.value)
                            }
                        }

                        //keep the responses of learners in this age group with a complete set of responses
                        completeResponses.addAll(
                            responses.filter {
                                // This filters the full responses list, not responsesForAgeGroup.
                                // A response is kept only when its learner is complete for this
                                // group and appears among this group's non-dormant learners in
                                // learnerSearchResults.
                                learnersWithCompleteResponses.containsKey(it.learner_id) && learnerIdsByAgeGroup.contains(it.learner_id)
                            }
                        )
                    }

                    // Step 2 opens only if some learner is complete in at least one group. Every
                    // fetched question is passed on, including questions from groups with no
                    // complete learner.
                    if (completeResponses.isNotEmpty()) {
                        //respond with views populated with data
                        val fragment = ViewAssessmentResultsStep2Fragment()
                        // Responses and questions go in as Parcelable arrays under fixed keys, and
                        // the title string is read from resources on the worker thread.
                        val bundle = Bundle().apply {
                            putParcelableArray(
                                "assessment_responses",
                                completeResponses.toTypedArray()
                            )

                            putParcelableArray(
                                "assessment_questions",
                                questions.toTypedArray()
                            )

                            putString(
                                "assessment_results_screen_title",
                                getString(R.string.school_assessment_result)
                            )
                        }
                        fragment.arguments = bundle

                        // loadPage is posted to the UI thread because this code runs on the
                        // worker.
                        activity?.runOnUiThread { HomeScreen.homeScreen?.loadPage(fragment) }
                    } else {
                        activity?.runOnUiThread {
                            Toast.makeText(activity, "No complete assessment result found for the school", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            // As in fetchLearners, the loader is dismissed once the outer repository call returns.
            dialog?.dismiss()
        }
    }

    //Learners are fetched as part of the UI flow, so use them globally
    private fun fetchAssessmentAgeGroupSummary(ageGroupId: Int) {

        // These ids are computed on the calling thread before the worker starts. They limit whose
        // responses are requested.
        val learnerIdsInAgeGroup = DataManager.Factory.learnerSearchResults
            //filter all learners for the supplied age group which haven't been marked as dormant
            .filter { it.age_group_id == ageGroupId && it.is_dormant == false.toInt() }.map { it.id.toSafeString() }

        val dialog = activity?.showloader()

        thread(start = true) {
            val assessmentRepository = DataFacade(activity).assessmentRepository
            // Questions are loaded for this single age group, and responses are then requested
            // only for the learners in learnerIdsInAgeGroup.
            assessmentRepository.getLearnerAssessmentQuestions(ageGroupId, null) { questions ->
                //fetch all assessment responses for the supplied learners
                assessmentRepository.getLearnerAssessmentResponses(ageGroupId, null, learnerIdsInAgeGroup) { responses ->

                    //TEST 1::::::: Transform List<AssessmentResponse> into a Map<learnerId, List<AssessmentResponse>>
                    val responsesAsMap = mutableMapOf<String?, MutableList<AssessmentResponse>>()
                    responses.forEach {
                        if (responsesAsMap.containsKey(it.learner_id)) {
                            responsesAsMap[it.learner_id]?.add(it)
                        } else {
                            responsesAsMap.put(it.learner_id, mutableListOf(it))
                        }
                    }

                    //TEST 1::::::: Assert that each learner has a response to each question
                    //Compute the identities (learnerIds) of learners with a complete set of assessment responses
                    val learnersWithCompleteResponses = mutableMapOf<String?, MutableList<AssessmentResponse>>()
                    responsesAsMap.forEach {
                        // Completeness is measured against every question loaded for the group.
                        // With 10 questions, a learner needs 10 responses to be kept.
                        if (it.value.size == questions.size) {
                            learnersWithCompleteResponses.put(it.key, it.value)
                        }
                    }

                    //keep the responses of learners with a complete set of responses
                    val completeResponses = responses.filter { learnersWithCompleteResponses.containsKey(it.learner_id) }

                    activity?.runOnUiThread {
                        // Questions and complete responses are copied into mutable lists because
                        // the competencies step appends to them. That step is entered on the UI
                        // thread and starts its own worker.
                        fetchCompetenciesAssessmentAgeGroupSummary(ageGroupId, questions.toMutableList(), completeResponses.toMutableList())
                    }
                }
            }

            dialog?.dismiss()
        }
    }

    //Learners are fetched as part of the UI flow, so use them globally
    fun fetchCompetenciesAssessmentAgeGroupSummary(ageGroupId: Int, questions: MutableList<AssessmentQuestion>, responses: MutableList<AssessmentResponse>) {

        // The ids are recomputed here from learnerSearchResults, so this method also depends on
        // fetchLearners having run first.
        val learnerIdsInAgeGroup = DataManager.Factory.learnerSearchResults
            //filter all learners for the supplied age group which haven't been marked as dormant
            .filter { it.age_group_id == ageGroupId && it.is_dormant == false.toInt() }.map { it.id.toSafeString() }

        val dialog = activity?.showloader()

        thread(start = true) {
            val assessmentRepository = DataFacade(activity).assessmentRepository
            //fetch questions
            assessmentRepository.getCompetenciesLearnerAssessmentQuestions(ageGroupId) { competencies_questions ->
                competencies_questions.forEach {
                    // Each competency question is converted to an AssessmentQuestion and appended
                    // to the caller's list, so step 3 receives the general and competency
                    // questions together.
                    questions.add(AssessmentQuestion(it.age_group_id, it.development_area_id, it.development_area_name, it.question_id, it.question_text, it.answer_type))
                }
                //fetch all competencies assessment responses for the supplied learners
                assessmentRepository.getCompetenciesLearnerAssessmentResponses(ageGroupId, learnerIdsInAgeGroup) { competencies_responses ->

                    //TEST 1::::::: Transform List<AssessmentResponse> into a Map<learnerId, List<AssessmentResponse>>
                    val responsesAsMap = mutableMapOf<String?, MutableList<AssessmentResponse>>()
                    competencies_responses.forEach {
                        if (responsesAsMap.containsKey(it.learner_id)) {
                            responsesAsMap[it.learner_id]?.add(it)
                        } else {
                            responsesAsMap.put(it.learner_id, mutableListOf(it))
                        }
                    }

                    //TEST 1::::::: Assert that each learner has a response to each question
                    //Compute the identities (learnerIds) of learners with a complete set of assessment responses
                    val learnersWithCompleteResponses = mutableMapOf<String?, MutableList<AssessmentResponse>>()
                    responsesAsMap.forEach {
                        // Completeness here counts only competency questions. A learner complete
                        // on the general questions but not on these keeps their general responses
                        // and gains no competency ones.
                        if (it.value.size == competencies_questions.size) {
                            learnersWithCompleteResponses.put(it.key, it.value)
                        }
                    }

                    //add the responses of learners with a complete set of responses as "Competencies" responses
                    competencies_responses.filter { learnersWithCompleteResponses.containsKey(it.learner_id) }.forEach {
                        // A null comment becomes an empty string before it is copied into the new
                        // response.
                        if (it.comment == null) {
                            it.comment = ""
                        }
                        // Each kept competency response is rebuilt as an AssessmentResponse whose
                        // development_area_name is "Competencies" and whose first argument is 0.
                        // It is then appended to the list that already holds the general
                        // responses.
                        responses.add(AssessmentResponse(0, development_area_name = "Competencies", learner_id = it.learner_id, question_id = it.question_id, question_text = it.question_text, response = it.response, comment = it.comment, created_at = it.created_at))

                    }

                    // responses also holds the complete general responses, so step 3 opens if
                    // either set had a complete learner.
                    if (responses.isNotEmpty()) {
                        //respond with views populated with data
                        val fragment = ViewAssessmentResultsStep3Fragment()
                        val bundle = Bundle().apply {
                            // Unlike the school path, this one passes the age group id on,
                            // together with a different title, to
                            // ViewAssessmentResultsStep3Fragment.
                            putInt(
                                "age_group_id",
                                ageGroupId
                            )
                            putParcelableArray(
                                "assessment_responses",
                                responses.toTypedArray()
                            )

                            putParcelableArray(
                                "assessment_questions",
                                questions.toTypedArray()
                            )

                            putString(
                                "assessment_results_screen_title",
                                getString(R.string.assessment_result_by_age_group)
                            )
                        }
                        fragment.arguments = bundle

                        activity?.runOnUiThread { HomeScreen.homeScreen?.loadPage(fragment) }
                    } else {
                        activity?.runOnUiThread {
                            Toast.makeText(activity, "No complete assessment result found for the selected criteria", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            // The loader is dismissed on the worker once getCompetenciesLearnerAssessmentQuestions
            // returns.
            dialog?.dismiss()
        }
    }
}
