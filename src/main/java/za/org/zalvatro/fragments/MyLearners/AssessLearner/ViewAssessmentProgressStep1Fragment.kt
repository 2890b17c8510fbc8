/*
 * Builds the first step of an assessment progress report: an age group spinner and a class
 * spinner, each filled from cached lists with a prompt entry at position 0, plus a keyword box.
 * Next checks that an age group is chosen. It then loads the school's learners on a background
 * thread, filters them by name, age group and class, and stores the matches in
 * DataManager.Factory.learnerSearchResults. When there are matches, a second load reads that
 * shared list, counts each learner's answers against the age group's questions, and opens
 * ViewAssessmentProgressStep2Fragment with the result, so the report step must run after the
 * search.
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

import java.util.Locale

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.LearnerAssessment
import za.org.zalvatro.data.models.LearnerAssessmentProgress
import za.org.zalvatro.activity.HomeScreen

class ViewAssessmentProgressStep1Fragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.view_assessment_progress_step1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both spinners are filled from lists already held by DataManager before any click can
        // read their selections.
        fetchAgeGroups()
        fetchClasses()

        val btnBack = requireView().findViewById<Button>(R.id.btnBack)
        btnBack.setOnClickListener(this)

        val btnNext = requireView().findViewById<Button>(R.id.btnNext)
        btnNext.setOnClickListener(this)
    }

    override fun onClick(v: View?) {

        // Back hands control to the activity; Next searches only when validation passes.
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> {
                activity?.onBackPressed()
            }
            za.org.zalvatro.giraffe.R.id.btnNext -> {
                if (formValid()) {
                    findLearners()
                }
            }

        }
    }

    private fun formValid(): Boolean {
        val spinnerAgeGroups =
            requireView().findViewById<Spinner>(R.id.spinner_lookup_age_group)

        when {
            // Position 0 is the prompt entry inserted by fetchAgeGroups, so it means no real age
            // group was picked; the class spinner is not checked, so its prompt may stay selected.
            spinnerAgeGroups.selectedItemPosition == 0 -> {
                Toast.makeText(
                    activity, "Please select at least one Age Group",
                    Toast.LENGTH_SHORT
                )
                    .show()
                return false
            }
        }

        return true
    }

    private fun findLearners() {
        val spinnerAgeGroups =
            requireView().findViewById<Spinner>(R.id.spinner_lookup_age_group)
        val ageGroupInfo = spinnerAgeGroups.selectedItem as AgeGroupInfo

        val spinnerClasses = requireView().findViewById<Spinner>(R.id.spinner_lookup_class)
        // If the class prompt is still selected, the id passed on is that of the blank ClassInfo
        // created in fetchClasses.
        val classInfo = spinnerClasses.selectedItem as ClassInfo

        val keyword = requireView().findViewById<EditText>(R.id.txtKeyword)
        // The text is never null here, and an empty box matches every learner because any string
        // contains the empty string.
        fetchLearners(keyword.text.toString(), ageGroupInfo.id, classInfo.id)
    }

    private fun fetchAgeGroups() {

        // Age groups with minAge of 0 or below are dropped, and toMutableList copies the cached
        // list so inserting the prompt leaves DataManager's list unchanged.
        val ageGroupList =
            DataManager.Factory.ageGroupInfoList.filter { ageGroupInfo -> ageGroupInfo.minAge > 0 }.toMutableList()

        val ageGroupInfo = AgeGroupInfo()
        ageGroupInfo.label = resources.getString(R.string.select_by_age_group)

        // Keeping the prompt at index 0 is what formValid relies on.
        ageGroupList.add(0, ageGroupInfo)

        val ageGroupAdapter: ArrayAdapter<AgeGroupInfo> = ArrayAdapter(
            activity!!,
            R.layout.custom_spinner_item, ageGroupList
        )

        ageGroupAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)

        val spinnerAgeGroups =
            requireView().findViewById<Spinner>(R.id.spinner_lookup_age_group)
        spinnerAgeGroups.setAdapter(ageGroupAdapter)
    }

    private fun fetchClasses() {

        // Copied for the same reason as the age groups, so the prompt is not added to the cached
        // class list.
        val classList = DataManager.Factory.classInfoList.toMutableList()

        val classInfo = ClassInfo()
        classInfo.name = resources.getString(R.string.select_by_class)

        classList.add(0, classInfo)

        val classAdapter: ArrayAdapter<ClassInfo> = ArrayAdapter(
            activity!!,
            R.layout.custom_spinner_item, classList
        )

        classAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)

        val spinnerClass =
            requireView().findViewById<Spinner>(R.id.spinner_lookup_class)
        spinnerClass.adapter = classAdapter
    }

    private fun fetchLearners(term: String?, ageGroupId: Int?, classId: String?) {
        // Throws if no school instance with an id has been set.
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val dialog = activity?.let { it.showloader() }

        thread {
            // Each non-null criterion narrows the match: the keyword sets wstatus first, then age
            // group and class are ANDed in, for example keyword "an" matches "Anna Smith" but the
            // learner is still dropped if their age_group_id is 2 and the selected one is 3.
            DataFacade(activity).learnerRepository.findLearners(schoolId) { result ->
                // Keep learners matching the keyword, age group and class
                val learners = result.filter {learner ->

                    var wstatus = true

                    if (term != null) {
                        wstatus = (learner.first_name+" "+learner.last_name).lowercase(Locale.getDefault())
                            .contains(term.lowercase(Locale.getDefault()))
                    }

                    if (ageGroupId != null) {
                        wstatus = wstatus && (learner.age_group_id == ageGroupId)
                    }

                    if (classId != null) {
                        wstatus = wstatus && (learner.class_id == classId)
                    }

                    wstatus
                }

                // Stored globally because fetchAssessmentProgressReport reads the matches from
                // here rather than taking them as a parameter.
                DataManager.Factory.learnerSearchResults = learners

                activity?.runOnUiThread {
                    if (DataManager.Factory.learnerSearchResults.isEmpty()) {
                        Toast.makeText(
                            activity, "No learner found for the selected criteria",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    } else {
                        // ageGroupId comes from a validated age group selection in findLearners.
                        fetchAssessmentProgressReport(ageGroupId!!, classId.toSafeString())
                    }
                }
            }

            dialog?.dismiss()
        }
    }

    internal fun fetchAssessmentProgressReport(ageGroupId: Int, classId: String?) {

        // Ids of the matched learners limit the responses query to those learners.
        val learnerIds = DataManager.Factory.learnerSearchResults.map {it.id.toSafeString()}

        val dialog = activity?.let { it.showloader() }

        thread {
            val assessmentRepository = DataFacade(activity).assessmentRepository
            assessmentRepository.getLearnerAssessmentQuestions(ageGroupId, null) { result1 ->
                assessmentRepository.getLearnerAssessmentResponses(
                    ageGroupId,
                    null,
                    learnerIds
                ) { result2 ->
                    val total = result1.size
                    // Only learners with at least one response whose is_dormant equals
                    // false.toInt() are kept; with 10 questions and 4 responses a learner gets 4
                    // answered of 10 total, plus the created_at of the first response found for
                    // them.
                    val learnerAssessmentList = DataManager.Factory.learnerSearchResults
                        .filter { learner ->
                            result2.any { response ->
                                learner.id == response.learner_id && learner.is_dormant==false.toInt()
                            }
                        }
                        .map { learner ->
                            LearnerAssessment(
                                learner.id,
                                "${learner.first_name} ${learner.last_name}",
                                result2.count { learner.id == it.learner_id },
                                result1.size,
                                result2.find { learner.id == it.learner_id }?.created_at
                            )
                        }

                    val assessmentProgress = LearnerAssessmentProgress(ageGroupId, classId,
                        emptyList(), learnerAssessmentList, total)

                    // The progress object is passed to the next step as a parcelable fragment
                    // argument under the key "assessment_progress".
                    val reportPage = ViewAssessmentProgressStep2Fragment()
                    val bundle = Bundle()
                    bundle.putParcelable("assessment_progress", assessmentProgress)
                    reportPage.arguments = bundle
                    // The page change is posted to the UI thread because this callback runs off
                    // the background thread's work.
                    activity?.runOnUiThread {
                        HomeScreen.homeScreen?.loadPage(reportPage)
                    }
                }
            }
            dialog?.dismiss()
        }
    }
}
