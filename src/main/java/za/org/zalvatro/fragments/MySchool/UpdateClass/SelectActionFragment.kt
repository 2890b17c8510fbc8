/*
 * Shows the selected class's name and learner count and sends the user to one of three update
 * flows, each loaded through HomeScreen under the back stack name "School". Renaming is always
 * allowed. Both move flows check DataManager.learnerSearchResults first and show a toast instead
 * when it is empty, so they never start without learners.
 */
package za.org.zalvatro.fragments.MySchool.UpdateClass

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.data.DataManager

class SelectActionFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_update_class_step1, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        databind()
        requireView().findViewById<Button>(R.id.btnRenameClass).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnMoveLearners).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnMoveEntireClass).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnRenameClass -> {
                val fragment = RenameClassFragment()
                // RenameClassFragment pops back past this "School" entry once its success dialog
                // is closed.
                HomeScreen.homeScreen?.loadPage(fragment, "School")
            }
            za.org.zalvatro.giraffe.R.id.btnMoveLearners -> {
                // Guards the move flow so it cannot start with no learners to move; the same check
                // is repeated for moving the whole class.
                if(DataManager.learnerSearchResults.isEmpty()){
                    Toast.makeText(activity, getString(R.string.no_learners_found_for_this_class), Toast.LENGTH_SHORT).show()
                }
                else{
                    val fragment = MoveLearnersStep1Fragment()
                    HomeScreen.homeScreen?.loadPage(fragment, "School")
                }
            }
            za.org.zalvatro.giraffe.R.id.btnMoveEntireClass -> {
                if(DataManager.learnerSearchResults.isEmpty()){
                    Toast.makeText(activity, getString(R.string.no_learners_found_for_this_class), Toast.LENGTH_SHORT).show()
                }
                else{
                    val fragment = MoveEntireClassFragment()
                    HomeScreen.homeScreen?.loadPage(fragment, "School")
                }
            }
            za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()
        }
    }

    private fun databind() {
        // If no class is selected, the name is null and the TextView shows nothing.
        val classInfo = DataManager.classInfoInstance
        requireView().findViewById<TextView>(R.id.tv_class_name).text = classInfo?.name

        val learners = DataManager.learnerSearchResults
        // Age group shared by the most learners; computed but not shown
        val ageGroupWithMostLearners = learners?.groupBy { it.age_group_id!! }?.maxByOrNull { it.value.size }?.key

        // Unlike RenameClassFragment, this has no separate empty case, so with zero learners the
        // same string is shown with "0".
        requireView().findViewById<TextView>(R.id.tv_class_details).text =
            getString(R.string.age_group_and_total_learners,DataManager.learnerSearchResults.size.toString())
    }
}
