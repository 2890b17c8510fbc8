/*
 * Lets the user edit the current class's name, confirm it in a dialog, save it through the class
 * repository on a background thread, and then see a success dialog. It reads and writes shared
 * state in DataManager: the selected class, the class list, the learner search results and the
 * school. The order is databind on view creation, then Next opens the confirm dialog, confirm
 * calls renameClass, and the repository callback updates DataManager and posts the success dialog.
 * Closing that dialog pops the back stack back past the "School" entry.
 */
package za.org.zalvatro.fragments.MySchool.UpdateClass

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager

class RenameClassFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.rename_class, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fills the name field and details line before the buttons are wired, so the confirm
        // dialog later copies text that is already bound.
        databind()
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnNext -> {
                showConfirmDialog()
            }
            za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()
        }
    }

    private fun databind() {
        val classInfo = DataManager.classInfoInstance
        requireView().findViewById<EditText>(R.id.txt_class_name).setText(classInfo?.name)

        val learners = DataManager.learnerSearchResults
        // Age group shared by the most learners; null when there are no learners
        val ageGroupWithMostLearners = learners?.groupBy { it.age_group_id!! }?.maxByOrNull { it.value.size }?.key

        // With learners in age groups 2, 2 and 5, groupBy gives {2: two, 5: one} and the key is 2;
        // an empty list gives an empty map, maxByOrNull returns null, and this branch runs.
        if (ageGroupWithMostLearners == null) {
            requireView().findViewById<TextView>(R.id.tv_class_details).text = getString(R.string.no_learners_found_for_this_class)
        } else {
            // Only the learner count is passed to the format string, so 3 learners fills it with
            // "3"; the age group found above is not used.
            requireView().findViewById<TextView>(R.id.tv_class_details).text =
                getString(R.string.age_group_and_total_learners, DataManager.learnerSearchResults.size.toString())
        }
    }

    private fun renameClass() {
        val schoolId = DataManager.schoolInstance?.id!!
        // The new name is set on a copy, so DataManager.classInfoInstance keeps the old name until
        // the repository callback replaces it.
        var classInfo = DataManager.classInfoInstance?.copy()
        classInfo!!.name = requireView().findViewById<EditText>(R.id.txt_class_name).text.toString()
        val progressBar = activity?.showloader()
        // The argument true starts the thread at once, so the repository call runs off the main
        // thread while the loader is shown.
        thread(true){
            val service = DataFacade(activity).classRepository

            service.renameClass(classInfo!!, schoolId){data ->
                DataManager.classInfoInstance = data
                // The matching entry in the cached class list is renamed in place, so class lists
                // show the new name; with no match nothing changes.
                val updateClassInfo = DataManager.classInfoList?.find { it.id == data!!.id }
                updateClassInfo?.name = data.name
                // The dialog is posted to the UI thread because views cannot be touched from the
                // worker thread.
                activity?.runOnUiThread {
                    showSuccessDialog()
                }
            }
            progressBar?.dismiss()
        }
    }


    private fun showConfirmDialog(){
        // Confirm dismisses the dialog and then starts the rename; cancel only dismisses it.
        val diagBuilder = Dialog(activity!!)
        val itemView = (activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.myschool_update_class_4, null)

        val classNameTextView = itemView.findViewById<TextView>(za.org.zalvatro.giraffe.R.id.tv_classname)
        val classDetailsTextView = itemView.findViewById<TextView>(R.id.tv_classdetails)
        val cancelButton = itemView.findViewById<TextView>(za.org.zalvatro.giraffe.R.id.btnBack)
        val keepButton = itemView.findViewById<TextView>(za.org.zalvatro.giraffe.R.id.btnConfirm)

        classNameTextView.text = requireView().findViewById<EditText>(R.id.txt_class_name).text.toString()
        classDetailsTextView.text = requireView().findViewById<TextView>(R.id.tv_class_details).text.toString()

        keepButton.setOnClickListener {
            diagBuilder.dismiss()
            renameClass()
        }
        cancelButton.setOnClickListener {
            diagBuilder.dismiss()
        }

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(diagBuilder.window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER

        // requestWindowFeature has to come before setContentView, or Android throws.
        diagBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        diagBuilder.setContentView(itemView)
        diagBuilder.setCancelable(false)
        diagBuilder.window?.attributes = lp
        // Runs after the attributes are set, so the window fills the width but its height wraps
        // the content.
        diagBuilder.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        diagBuilder.show()
    }

    fun showSuccessDialog(){
        val diagBuilder = Dialog(activity!!)
        val itemView = (activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.myschool_update_class_5, null)

        val closeButton = itemView.findViewById<TextView>(za.org.zalvatro.giraffe.R.id.btnClose)

        closeButton.setOnClickListener {
            diagBuilder.dismiss()
            val sfm = activity?.supportFragmentManager
            // Flag 1 is POP_BACK_STACK_INCLUSIVE, so entries up to and including the one named
            // "School" are popped.
            sfm?.popBackStack("School", 1);
        }

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(diagBuilder.window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER

        diagBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        diagBuilder.setContentView(itemView)
        diagBuilder.setCancelable(false)
        diagBuilder.window?.attributes = lp
        diagBuilder.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        diagBuilder.show()
    }
}
