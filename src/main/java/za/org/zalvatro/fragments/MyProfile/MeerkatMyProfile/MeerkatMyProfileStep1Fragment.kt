/*
 * Shows the school name and four navigation buttons for the profile area. When the view is created
 * it loads the school's staff on a background thread and attaches lookup objects to each record by
 * id. It then loads the shared assessment responses for the stored user_role_id. If any come back,
 * the assessment button is shown and enabled, and the list is kept in `assessment`. onClick packs
 * that list into the arguments of AssessmentResultStep1Fragment. Every branch navigates through
 * HomeScreen.homeScreen.loadPage, which is skipped when no HomeScreen instance is set.
 */
package za.org.zalvatro.fragments.MyProfile.MeerkatMyProfile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.fragments.HomeFragment
import za.org.zalvatro.fragments.MyStaff.AssessTeacher.AssessmentResultStep1Fragment

/**
 * A simple [Fragment] subclass.
 */
class MeerkatMyProfileStep1Fragment : Fragment(), View.OnClickListener {

    /**
     * Holds the latest non-empty result from fetchAssessmentResults; until one arrives, the
     * assessment click sends an empty array.
     */
    var assessment: List<AssessmentResponse>? = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.meerkat_my_profile_step1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_schoolname).text =
            DataManager.schoolInstance.name
        // Starts the chain that ends in fetchAssessmentResults, so the assessment button's final
        // state is only known after both loads finish.
        fetchStaffs()
        requireView().findViewById<ImageButton>(R.id.imgHome).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_myCalendar).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_myprofile).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.my_assessment).setOnClickListener(this)

    }

    override fun onClick(v: View?) {

        // A null view gives a null id, so no branch matches and the click is ignored.
        when (v?.id) {

            R.id.btn_myprofile -> {
                val fragment = MeerkatMyProfileStep2Fragment()
                val mainActivity = HomeScreen.homeScreen
                mainActivity?.loadPage(fragment)
            }

            R.id.btn_myCalendar -> {
                val fragment = MeerkatMyProfileStep3Fragment()
                val mainActivity = HomeScreen.homeScreen
                mainActivity?.loadPage(fragment)
            }
            R.id.my_assessment -> {
                val fragment = AssessmentResultStep1Fragment()
                // Both the activity and user_role_id are force-unwrapped, so a detached fragment
                // or an unset role id throws here.
                val staffId = with(UserPreference) { UserPreference.instance(activity!!).user_role_id }!!
                // The new bundle replaces this fragment's own arguments and is then handed on as
                // the next fragment's arguments.
                arguments = Bundle()

                // The key is always written: the cached list when it has items, otherwise an empty
                // array.
                if (!assessment.isNullOrEmpty()) {
                    arguments?.putParcelableArray("assessment_responses", assessment?.toTypedArray())
                } else {
                    arguments?.putParcelableArray("assessment_responses", emptyArray())
                }

                // The value sent under "staff_id" is the user_role_id from UserPreference, the
                // same value used to fetch the responses.
                arguments?.putString("staff_id", staffId)
                arguments?.putBoolean("read_only", true)
                fragment.arguments = arguments

                val mainActivity = HomeScreen.homeScreen
                // Only this branch passes a second argument to loadPage.
                mainActivity?.loadPage(fragment, "Assessment")
            }
            R.id.imgHome -> {
                val fragment = HomeFragment()
                val mainActivity = HomeScreen.homeScreen
                mainActivity?.loadPage(fragment)
            }


        }
    }

    /**
     * Runs the staff query off the main thread, stores the result in
     * DataManager.staffSearchResults, fills in each record's lookup objects, then returns to the
     * UI thread to start the assessment load.
     */
    private fun fetchStaffs() {
        // Force-unwrapped, so a school instance without an id throws before the thread starts.
        val schoolId = DataManager.schoolInstance.id!!
        val loader = activity?.showloader()
        thread {
            val database = DataFacade(activity)
            database.staffRepository.findStaffs(schoolId) { items ->
                DataManager.staffSearchResults = items

                // Resolve each staff member's lookup references from the cached type lists
                for (staff in DataManager.staffSearchResults) {
                    // Each lookup matches by id and gives null when no entry fits; for example,
                    // role_type_id 3 with no entry of id 3 in staffPositionList leaves role_type
                    // null.
                    staff.role_type = DataManager.staffPositionList.firstOrNull { it.id == staff.role_type_id }
                    staff.employment_type = DataManager.employeeTypeList.firstOrNull { it.id == staff.employment_type_id }
                    staff.qualification_type = DataManager.qualificationTypeList.firstOrNull { it.id == staff.qualification_type_id }
                    staff.birth_race = DataManager.raceTypeList.firstOrNull { it.id == staff.birth_race_id }
                }
                // fetchAssessmentResults reads the activity and shows a loader, so it is posted to
                // the UI thread; a null activity skips it.
                activity?.runOnUiThread {
                    fetchAssessmentResults()

                }
            }
            loader?.dismiss()
        }
    }

    internal fun fetchAssessmentResults() {

        val loader = activity?.showloader()
        // Resolved on the calling thread before the worker starts, so a missing activity or role
        // id fails here rather than inside the thread.
        val staffId = with(UserPreference) { UserPreference.instance(activity!!).user_role_id }!!

        thread {
            val database = DataFacade(activity)
            database.assessmentRepository.getSharedStaffAssessmentResponse(staffId) { items ->

                if (!items.isEmpty()) {
                    // View changes must run on the main thread; `assessment` is also set there, so
                    // onClick reads it on the same thread.
                    activity?.runOnUiThread {
                        requireView().findViewById<Button>(R.id.my_assessment).visibility = View.VISIBLE
                        requireView().findViewById<Button>(R.id.my_assessment).isEnabled = true
                        requireView().findViewById<Button>(R.id.my_assessment).setTextColor(resources.getColor(R.color.black_color ))
                        assessment = items
                    }
                }
            }
        }

        loader?.dismiss()
    }

}
