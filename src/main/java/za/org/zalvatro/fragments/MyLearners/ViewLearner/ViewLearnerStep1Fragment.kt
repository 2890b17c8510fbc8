/*
 * Lets the user search the school's learners by keyword, age group and class, then passes the
 * matches to the results screen. On view creation it clears the shared result list and fills both
 * spinners from DataManager lists, each with a placeholder entry at the top. Every button click
 * resets the shared Learner instance; Search and View all then call findLearners, which reads the
 * spinners and keyword, builds a breadcrumb string and calls fetchLearners. fetchLearners queries
 * the repository on a new thread, filters and sorts the results into
 * DataManager.learnerSearchResults, and either shows a toast or loads ViewLearnerStep2Fragment
 * with the crumbs.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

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
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.Learner

class ViewLearnerStep1Fragment : Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_learner_step1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clears earlier results so the results screen cannot show a previous search;
        // fetchLearners assigns a new list on each search.
        DataManager.learnerSearchResults = java.util.ArrayList()
        // The spinners must be filled before any click, because findLearners casts their selected
        // items to AgeGroupInfo and ClassInfo.
        fetchAgeGroups()
        fetchClasses()
        requireView().findViewById<Button>(R.id.btnSearch).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnViewAll).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        DataManager.resetInstance(Learner::class.java)
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> {
                activity?.onBackPressed()
            }
            za.org.zalvatro.giraffe.R.id.btnSearch -> {
                findLearners()
            }
            za.org.zalvatro.giraffe.R.id.btnViewAll -> {
                // View all moves both spinners to the placeholder at position 0 but leaves the
                // keyword box as it is, so any typed text still filters the list.
                requireView().findViewById<Spinner>(R.id.spinner_lookup_age_group).setSelection(0)
                requireView().findViewById<Spinner>(R.id.spinner_lookup_class).setSelection(0)
                findLearners()
            }
        }
    }

    private fun findLearners() {
        val selectedAgeGroup = requireView().findViewById<Spinner>(R.id.spinner_lookup_age_group).selectedItem as AgeGroupInfo
        val selectedClass = requireView().findViewById<Spinner>(R.id.spinner_lookup_class).selectedItem as ClassInfo
        val keyword = requireView().findViewById<EditText>(R.id.txtKeyword).text.toString()
        // Crumbs join only selections with a non-null id, separated by ": ", so age group Toddlers
        // with class Red gives "Toddlers: Red" and a class alone gives "Red". The keyword never
        // appears in the crumbs, so a keyword-only search yields an empty string.
        val searchCrumbs = StringBuilder()

        searchCrumbs.apply {
            selectedAgeGroup.id?.let {
                append(if (isEmpty()) selectedAgeGroup.label else ": ${selectedAgeGroup.label}")
            }
            selectedClass.id?.let {
                append(if (isEmpty()) selectedClass.name else ": ${selectedClass.name}")
            }
            if (keyword.isEmpty() && isEmpty()) {
                append("VIEW ALL LEARNERS")
            }
        }

        fetchLearners(keyword, selectedAgeGroup.id, selectedClass.id, searchCrumbs.toString())
    }

    private fun fetchAgeGroups() {
        // Copies the shared list, so inserting the placeholder at index 0 leaves
        // DataManager.ageGroupInfoList unchanged.
        val ageGroups = DataManager.ageGroupInfoList.toMutableList()
        ageGroups.add(0, AgeGroupInfo().apply { label = resources.getString(R.string.i_want_to_look_up_an_age_group) })
        val adapter = ArrayAdapter(activity!!, R.layout.custom_spinner_item, ageGroups)
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinner_lookup_age_group).apply {
            this.adapter = adapter
        }
        if (DataManager.learnerInstance.age_group_info != null) {
            // The lookup runs on the list that already holds the placeholder, so the index it
            // returns is already the spinner position; false selects without animation.
            requireView().findViewById<Spinner>(R.id.spinner_lookup_age_group).apply {
                // If no entry has a matching id, indexOf receives null and returns -1, so the placeholder is selected.
                setSelection(ageGroups.indexOf(ageGroups.firstOrNull { it.id == (DataManager.learnerInstance.age_group_info?.id) }).coerceAtLeast(0), false)
            }
        }
    }

    private fun fetchClasses() {
        // Same pattern as fetchAgeGroups: a copied list with a placeholder at position 0.
        val classes = DataManager.classInfoList.toMutableList()
        classes.add(0, ClassInfo().apply { name = resources.getString(R.string.i_want_to_look_up_a_class) })
        val adapter = ArrayAdapter(activity!!, R.layout.custom_spinner_item, classes)
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinner_lookup_class).apply {
            this.adapter = adapter
        }
        if (DataManager.learnerInstance.class_info != null) {
            requireView().findViewById<Spinner>(R.id.spinner_lookup_class).apply {
                // Falls back to the placeholder when the learner's class id is not in the list.
                setSelection(classes.indexOf(classes.firstOrNull { it.id == (DataManager.learnerInstance.class_info?.id) }).coerceAtLeast(0), false)
            }
        }
    }

    private fun fetchLearners(term: String?, ageGroupId: Int?, classId: String?, crumbs: String) {
        // A school must be set in DataManager before searching, because a null id throws here.
        val schoolId = DataManager.schoolInstance.id!!
        val dialog = activity?.showloader()
        // The repository call and the filtering run off the main thread, and the toast is posted
        // back with runOnUiThread.
        thread {
            DataFacade(activity).learnerRepository.findLearners(schoolId, callback = {
                val filteredLearners = mutableListOf<Learner>()
                it.forEach {
                    // A learner starts as matched only if is_temporary equals false.toInt(); each
                    // later filter can only narrow this.
                    var hasMatched = it.is_temporary == false.toInt()
                    if (term != null) {
                        // Case-insensitive substring match on "first last". findLearners always
                        // passes the EditText text, so an empty keyword matches every name, and
                        // "ann" matches Joanne Smith.
                        hasMatched = hasMatched && "${it.first_name} ${it.last_name}".toLowerCase().contains(term.toLowerCase())
                    }
                    if (ageGroupId != null) {
                        hasMatched = hasMatched && it.age_group_id == ageGroupId
                    }
                    if (classId != null) {
                        hasMatched = hasMatched && it.class_id == classId
                    }
                    // Only active learners, unless the search is by keyword alone
                    if (term.isNullOrEmpty() || ageGroupId != null || classId != null) {
                        hasMatched = hasMatched && it.is_active == 1
                    }
                    if (hasMatched) {
                        filteredLearners.add(it)
                    }
                }
                DataManager.learnerSearchResults = filteredLearners.sortedBy { it.first_name.toLowerCase() }
                DataManager.learnerSearchResults.forEach {
                    // Rewrites the dates on the result objects themselves, so the next screen
                    // reads them already in app display format.
                    it.date_of_birth = Utils.formatAppDate(it.date_of_birth.toSafeString())
                    it.enrolled_at = Utils.formatAppDate(it.enrolled_at.toSafeString())
                    it.started_on = Utils.formatAppDate(it.started_on.toSafeString())
                }
                if (DataManager.learnerSearchResults.isEmpty()) {
                    activity?.runOnUiThread {
                        Toast.makeText(activity, "No learner found for the selected criteria", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    val frag = ViewLearnerStep2Fragment()
                    Bundle().apply {
                        // ViewLearnerStep2Fragment reads the crumbs under this key.
                        putString("find_crumbs", crumbs)
                        frag.arguments = this
                    }
                    HomeScreen.homeScreen?.loadPage(frag)
                }
            })
            // Dismisses the loader after the repository call returns, whether or not anything
            // matched.
            dialog?.dismiss()
        }
    }
}
