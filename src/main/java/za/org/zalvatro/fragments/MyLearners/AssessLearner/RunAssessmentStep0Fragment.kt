/*
 * Lets a user pick an age group and then opens a read-only view of the assessment areas for it.
 * The spinner is filled from DataManager's age group list, with a prompt entry put in front at
 * index 0. Next only proceeds once a real entry is chosen. The areas are then loaded on a worker
 * thread and a Competencies area is appended. DevelopmentalAreasFragment is then opened on the UI
 * thread with the chosen age group id, read_only set to true and the areas array.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.AssessmentArea

class RunAssessmentStep0Fragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.run_assessment_step0, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This runs here rather than in onCreateView because it looks the spinner up through
        // requireView(), which throws until the view exists.
        fetchAgeGroups()

        view.findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        view.findViewById<Button>(R.id.btnNext).setOnClickListener(this)

    }

    @SuppressLint("NonConstantResourceId")
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnBack -> {
                activity?.onBackPressed()
            }
            R.id.btnNext -> {
                if (formValid())
                    fetchAssessmentAreas()
            }
        }
    }


    /**
     * Position 0 is always the prompt entry that fetchAgeGroups inserts, so it counts as no
     * choice; this also keeps the prompt, whose id is never set here, away from the id!! in
     * fetchAssessmentAreas.
     */
    private fun formValid(): Boolean {
        val spinner = requireView().findViewById<Spinner>(R.id.spinner_lookup_age_group)
        if (spinner.selectedItemPosition == 0) {
            Toast.makeText(activity, "Please select at least one Age Group", Toast.LENGTH_SHORT)
                    .show()
            return false
        }
        return true
    }

    private fun fetchAgeGroups() {
        // Works on a copy so that inserting the prompt leaves DataManager.ageGroupInfoList
        // unchanged.
        val ageGroupData: MutableList<AgeGroupInfo> = DataManager.ageGroupInfoList.toMutableList()
        val teacherChildAge = AgeGroupInfo()
        teacherChildAge.label = resources.getString(R.string.i_want_to_look_up_an_age_group)
        ageGroupData.add(0, teacherChildAge)

        val adapter = ArrayAdapter<AgeGroupInfo>(
                activity!!,
                R.layout.custom_spinner_item,
                ageGroupData
        )

        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        val spinner = requireView().findViewById<Spinner>(R.id.spinner_lookup_age_group)
        spinner.adapter = adapter
    }

    private fun fetchAssessmentAreas() {
        val spinner = requireView().findViewById<Spinner>(R.id.spinner_lookup_age_group)
        val selectedAgeGroup: AgeGroupInfo = spinner.selectedItem as AgeGroupInfo

        // With no activity attached the loader is null, and the later dismiss is skipped by the
        // null-safe call.
        val dialog: Dialog? = activity?.let { it.showloader() }
        thread {
            DataFacade(activity).assessmentRepository.getLearnerAssessmentAreas { assessmentAreas ->
                val assessmentAreasList = assessmentAreas.toMutableList()
                // The extra area uses id 0 and is added after the repository results, so it is
                // always the last element of the array passed on.
                assessmentAreasList.add(AssessmentArea(0, "Competencies", 1, "Learner Assessment Template"))
                val fragmentTransaction = DevelopmentalAreasFragment()
                val arguments = Bundle()
                arguments.putInt("age_group_id", selectedAgeGroup.id!!)
                arguments.putBoolean("read_only", true)
                arguments.putParcelableArray("assessment_areas", assessmentAreasList.toTypedArray())
                fragmentTransaction.arguments = arguments
                activity?.runOnUiThread { HomeScreen.homeScreen?.loadPage(fragmentTransaction, "Assessment") }
            }
            dialog?.dismiss()
        }
    }
}
