/*
 * Lets the user start a curriculum lookup. When the view is created, the fragment resets the
 * shared DataManager.curriculumInfoList, wires the back and search buttons, and builds an
 * age-group list with a prompt entry. Search shows a loader and, on a background thread, asks the
 * school repository for the curriculum of DataManager.schoolInstance. A non-empty result is stored
 * in DataManager and added to this fragment's list, then MyCurriculumStep2 is loaded through
 * HomeScreen with the age group id in its arguments. DataManager.schoolInstance must have an id
 * before search is pressed.
 */
package za.org.zalvatro.fragments.MyCommunications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.CurriculumInfo
import za.org.zalvatro.activity.HomeScreen

class MyCurriculumStep1 : Fragment(), View.OnClickListener {

    /**
     * Collects the results of each successful search; items are appended, so repeated searches add
     * to what earlier ones stored here.
     */
    val curriculumInfoList: MutableList<CurriculumInfo> = mutableListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.curriculum_step_1, container,
            false)
    }


    override fun onViewCreated(view: View,
                               savedInstanceState:
                               Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Reset on every view creation, so MyCurriculumStep2, which reads this shared list, starts
        // from the results of the next search only.
        DataManager.curriculumInfoList = ArrayList<CurriculumInfo>()

        val btnBack: Button = requireView().findViewById(R.id.btnBack)
        btnBack.setOnClickListener(this)

        val btnSearch: Button = requireView().findViewById(R.id.btnSearch)
        btnSearch.setOnClickListener(this)

        fetchAgeGroups()

    }

    override fun onClick(v: View?) {

        when (v?.id) {

            za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()

            za.org.zalvatro.giraffe.R.id.btnSearch -> fetchCurriculum()
        }


    }

    private fun fetchCurriculum() {

        // The !! throws if the current school has no id, before any loader is shown.
        val schoolId = (DataManager.schoolInstance.id)!!

        // Stays 0 here; that value is both sent to the repository and passed on to the next step.
        var ageGroupId = 0

        val progressDialog = activity?.showloader()

        // The repository call runs off the main thread, and the loader is dismissed on that same
        // thread after getCurriculum returns.
        thread(start = true) {

            DataFacade(activity).schoolRepository
                .getCurriculum(schoolId, ageGroupId) {

                    // A null or empty result leaves the user on this screen with no navigation.
                    if (it != null && it.isNotEmpty()) {

                        DataManager.curriculumInfoList = it

                        for (curriculumInfo in DataManager.curriculumInfoList) {

                            curriculumInfo.term = curriculumInfo.term
                            curriculumInfo.day = curriculumInfo.day
                            curriculumInfo.week = curriculumInfo.week
                            curriculumInfo.subject = curriculumInfo.subject
                            curriculumInfo.status = curriculumInfo.status

                            curriculumInfoList.add(curriculumInfo)

                        }

                        val bundle = Bundle()

                        bundle.putInt("ageGroupId", ageGroupId)

                        val myCurriculumStep2 = MyCurriculumStep2()

                        myCurriculumStep2.arguments = bundle

                        HomeScreen.homeScreen?.loadPage(myCurriculumStep2)

                    }

                }

            progressDialog?.dismiss()

        }

    }

    private fun fetchAgeGroups() {

        // Copied, so inserting the prompt at index 0 leaves the shared DataManager list unchanged.
        val ageGroupInfoList = DataManager.ageGroupInfoList.toMutableList()

        // Put a prompt entry at the beginning of the list
        ageGroupInfoList.add(0, AgeGroupInfo().apply {
            label = resources.getString(R.string.i_want_to_look_up_an_age_group)
        })

    }

}
