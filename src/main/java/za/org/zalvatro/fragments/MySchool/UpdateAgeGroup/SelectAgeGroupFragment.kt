/*
 * Lists age groups in a spinner with the current learner's group preselected, and on Next loads
 * that school's learners in the chosen group and opens the move screen. fetchAgeGroups fills the
 * spinner from DataManager.Factory.ageGroupInfoList behind a prompt entry at index 0. onClick
 * refuses index 0; otherwise fetchLearners queries the repository on a worker thread, stores the
 * filtered, sorted learners in DataManager.Factory.learnerSearchResults, then hands the selected
 * AgeGroupInfo to MoveAgeGroupStep1Fragment on the UI thread.
 */
package za.org.zalvatro.fragments.MySchool.UpdateAgeGroup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.activity.HomeScreen

class SelectAgeGroupFragment: Fragment(), View.OnClickListener {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.select_class, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Title
        val title: TextView = requireView().findViewById(R.id.tv_heading_back)
        title.text = "Update Age Group"

        //Title description
        val description = requireView().findViewById<TextView>(R.id.tv_headingtxt)
        description.text = "You are about to update an Age Group";

        // Runs here rather than in onCreateView because it needs requireView to find the spinner.
        fetchAgeGroups()

        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Runs on every click, Back included, before the button id is checked.
        DataManager.Factory.resetAllExceptSchool()

        when(v?.id){
            za.org.zalvatro.giraffe.R.id.btnBack -> activity!!.onBackPressed()
            za.org.zalvatro.giraffe.R.id.btnNext -> {
                // Position 0 is the prompt entry added by fetchAgeGroups, not a real age group.
                if (requireView().findViewById<Spinner>(R.id.spinner_assign_class).selectedItemPosition == 0) {
                    Toast.makeText(
                        activity,
                        getString(R.string.please_select_class),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    fetchLearners(
                        (requireView().findViewById<Spinner>(R.id.spinner_assign_class).selectedItem as AgeGroupInfo).id!!
                    )
                }
            }
        }
    }

    private fun fetchAgeGroups(){
        val ageGroups: MutableList<AgeGroupInfo> = DataManager.Factory.ageGroupInfoList.toMutableList()

        // A placeholder carrying only the prompt label; it shifts every real group down by one
        // position.
        ageGroups.add(0, AgeGroupInfo().apply {this.label = resources.getString(R.string.select_an_age_group)})

        val adapter = ArrayAdapter(activity!!, R.layout.custom_spinner_item, ageGroups)
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)

        requireView().findViewById<Spinner>(R.id.spinner_assign_class).adapter = adapter

        val currentAgeGroup = DataManager.Factory.learnerInstance.age_group_info

        if (currentAgeGroup != null){
            // Preselect the learner's current age group, matched by id
            var matchingAgeGroup: AgeGroupInfo? = null
            // Matches on id rather than passing currentAgeGroup to indexOf, so a learner's group
            // that is a different instance from the list entry still gets preselected.
            for (ageGroup in ageGroups) {
                if (ageGroup.id == currentAgeGroup.id){
                    matchingAgeGroup = ageGroup
                    break
                }
            }

            // With no match this is indexOf(null), which gives -1 and leaves the prompt selected.
            // Example: [prompt, id 3, id 5] with current id 5 gives position 2.
            val position = ageGroups.indexOf(matchingAgeGroup)

            if (position >= 0) requireView().findViewById<Spinner>(R.id.spinner_assign_class).setSelection(
                position, false)
        }
    }

    private fun fetchLearners(age_group_id: Int) {
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val loader = activity?.showloader()
        thread{
            DataFacade(activity).learnerRepository.findLearners(
                schoolId
            ){
                // Keeps only learners whose age_group_id equals the id read from the spinner when
                // Next was clicked.
                val result = it.filter { learner -> learner.age_group_id == age_group_id }

                DataManager.Factory.learnerSearchResults = result.filter {
                    // Both flags are compared with false.toInt(), so only learners that are
                    // neither temporary nor graduated remain, ordered by lowercased first name; a
                    // null first_name throws here.
                    it.is_temporary == false.toInt() && it.is_graduated == false.toInt()
                }.sortedBy { it.first_name!!.toLowerCase() }

                // Reformats the dates in place on the stored learner objects.
                DataManager.Factory.learnerSearchResults.forEach {
                    it.date_of_birth = Utils.formatAppDate(it.date_of_birth)
                    it.enrolled_at = Utils.formatAppDate(it.enrolled_at)
                    it.started_on = Utils.formatAppDate(it.started_on)
                }

                activity?.runOnUiThread {
                // The user may have left before the lookup finished; without this check,
                // requireView would throw.
                if (view == null) return@runOnUiThread
                // Reads the spinner again at callback time rather than reusing the id passed in.
                val selectedClass = requireView().findViewById<Spinner>(R.id.spinner_assign_class).selectedItem as AgeGroupInfo

                val moveAgeGroupStep1Fragment = MoveAgeGroupStep1Fragment()
                val args = Bundle()
                args.putParcelable("selected_ageGroup", selectedClass)
                moveAgeGroupStep1Fragment.arguments = args

                HomeScreen.homeScreen?.loadPage(moveAgeGroupStep1Fragment, "School")
                }
            }
            // Runs on the worker thread once findLearners returns, so the page load posted through
            // runOnUiThread can happen after the loader is dismissed.
            loader?.dismiss()
        }
    }
}
