/*
 * Runs the second step of choosing learners to assess: a form with an age group spinner, a class
 * spinner and a keyword box. onViewCreated fills both spinners from DataManager lists, each with a
 * placeholder item at index 0. Next checks that a real age group is chosen, then reads the three
 * inputs and loads the school's learners on a worker thread. The filtered, sorted result is stored
 * in DataManager.learnerSearchResults, and the UI thread then shows a toast or opens
 * LearnersListFragment through HomeScreen.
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
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.ClassInfo

class RunAssessmentStep2Fragment : Fragment(), View.OnClickListener  {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.run_assessment_step2, container, false)
    }

    /**
     * The spinners are filled here, before any click can arrive, because findLearners casts their
     * selected items.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fetchAgeGroups()
        fetchClasses()
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()
            za.org.zalvatro.giraffe.R.id.btnNext -> {
                if(formValid()) {
                    findLearners()
                }
            }
        }
    }

    /**
     * Index 0 is always the placeholder that fetchAgeGroups inserts, so any other index is a real
     * group. The class spinner is not checked, so its placeholder can be passed on.
     */
    private fun formValid(): Boolean {
        val ageGroupSpinner: Spinner = requireView().findViewById(R.id.spinner_lookup_age_group)
        if(ageGroupSpinner.selectedItemPosition == 0) {
            Toast.makeText(activity, "Please select at least one Age Group", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * The casts hold because each adapter holds only AgeGroupInfo or ClassInfo items. EditText
     * text is never null, so the keyword filter always runs, and an empty keyword matches every
     * name.
     */
    private fun findLearners() {
        val ageGroupSpinner: Spinner = requireView().findViewById(R.id.spinner_lookup_age_group)
        val ageGroup = ageGroupSpinner.selectedItem as AgeGroupInfo
        val classSpinner: Spinner = requireView().findViewById(R.id.spinner_lookup_class)
        val classItem = classSpinner.selectedItem as ClassInfo
        val keyword = requireView().findViewById<EditText>(R.id.txtKeyword)
        fetchLearners(keyword.text.toString(), ageGroup.id, classItem.id)
    }

    private fun fetchAgeGroups() {
        // Only groups with minAge above 0 are kept. For example, groups with minAge 0, 3 and 5
        // show as the placeholder, 3 and 5.
        val ageGroupList: MutableList<AgeGroupInfo> = DataManager.ageGroupInfoList.filter { ag -> ag.minAge > 0 }.toMutableList()
        val ageGroupDefaultItem = AgeGroupInfo()
        ageGroupDefaultItem.label = resources.getString(R.string.i_want_to_look_up_an_age_group)
        ageGroupList.add(0, ageGroupDefaultItem)

        // ArrayAdapter shows each item's toString() as its row text.
        val adapter = ArrayAdapter(requireActivity(), R.layout.custom_spinner_item, ageGroupList)
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        val spinner: Spinner = requireView().findViewById(R.id.spinner_lookup_age_group)
        spinner.adapter = adapter
    }

    private fun fetchClasses() {
        // toMutableList makes a copy, so inserting the placeholder leaves
        // DataManager.classInfoList unchanged.
        val classList: MutableList<ClassInfo> = DataManager.classInfoList.toMutableList()
        val classDefaultItem = ClassInfo()
        classDefaultItem.name = resources.getString(R.string.i_want_to_look_up_a_class)
        classList.add(0, classDefaultItem)
        val adapter = ArrayAdapter(requireActivity(), R.layout.custom_spinner_item, classList)
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        val spinner: Spinner = requireView().findViewById(R.id.spinner_lookup_class)
        spinner.adapter = adapter
    }

    private fun fetchLearners(term: String?, ageGroupId: Int?, classId: String?) {
        // The !! throws if the school has no id, before the loader is shown.
        val schoolId = DataManager.schoolInstance.id!!
        val progressDialog = activity?.showloader()
        thread(start = true) {
            val dataFacade = DataFacade(activity)
            dataFacade.learnerRepository.findLearners(schoolId) { data ->
                run {
                    // A learner is kept when it is not temporary, is active, is not graduated and
                    // is not dormant. Null ids skip their filter. The keyword is matched
                    // case-insensitively against "first last", so "ann" matches "Joanne Smith".
                    val learners = data.filter { x ->
                        x.is_temporary == false.toInt()
                                && x.is_active == true.toInt()
                                && x.is_graduated == false.toInt()
                                && x.is_dormant == false.toInt()
                                && (term == null || "${x.first_name} ${x.last_name}".lowercase(Locale.getDefault()).contains(term.lowercase(Locale.getDefault())))
                                && (ageGroupId == null || x.age_group_id == ageGroupId)
                                && (classId == null || x.class_id == classId)
                    }
                    // The sort ignores case, and the !! throws if any kept learner has no first
                    // name.
                    DataManager.learnerSearchResults = learners.sortedBy { x -> x.first_name!!.lowercase(Locale.getDefault()) }

                    // Toasts and fragment changes are posted with runOnUiThread because this code
                    // runs off the main thread. Both steps are skipped if the fragment is no
                    // longer attached.
                    if(DataManager.learnerSearchResults.isEmpty()) {
                        activity?.runOnUiThread {
                            Toast.makeText(activity, "No learner found for the selected criteria", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        activity?.runOnUiThread {
                            val learnersListFragment = LearnersListFragment()
                            // The new age_group_id is added to this fragment's own arguments, and
                            // that same bundle is handed to the list. If this fragment has no
                            // arguments, the put is skipped and the list gets null.
                            arguments?.putInt("age_group_id", ageGroupId!!)
                            learnersListFragment.arguments = arguments
                            HomeScreen.homeScreen?.loadPage(learnersListFragment, "Assessment")
                        }
                    }
                }
            }
            // This runs on the worker thread once findLearners returns. Whether the callback above
            // has run by then depends on the repository.
            progressDialog?.dismiss()
        }
    }
}
