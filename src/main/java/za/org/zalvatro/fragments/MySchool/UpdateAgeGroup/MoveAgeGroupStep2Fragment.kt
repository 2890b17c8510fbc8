/*
 * Shows the learners picked in the previous step as a read-only list and lets the user choose a
 * destination age group, confirm, and move them. The learner ids come from the "learners_id"
 * argument and are matched against DataManager.learnerSearchResults. The current group comes from
 * the "selected_ageGroup" argument, which must be present. A footer row after the learners holds
 * the age-group spinner and the Back and Next buttons. Next opens a confirmation dialog, and
 * confirming runs moveLearners on a background thread. Its callback shows a success dialog, and
 * closing that dialog pops the back stack up to "School".
 */
package za.org.zalvatro.fragments.MySchool.UpdateAgeGroup

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.holders.UpdateClassMoveLearners
import za.org.zalvatro.holders.UpdateClassMoveLearnersFooter

class MoveAgeGroupStep2Fragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.move_learners_step1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The step-1 layout is reused here, so its confirmation checkbox is hidden because this
        // step does not use it.
        view.findViewById<CheckBox>(R.id.chkConfirm).visibility = View.GONE
        // Set header text for age group
        view.findViewById<TextView>(R.id.tv_heading_back).text = "Update Age Group"
        view.findViewById<TextView>(R.id.tv_heading_label).text =
            "Selected Learners Names"

        databind()
    }

    private fun databind() {
        // Without arguments the filter keeps nothing and only the footer is shown; a search result
        // with a null id throws here.
        val selectedLearnerIds = arguments?.getStringArray("learners_id")
        val learnerSearchResults = DataManager.learnerSearchResults.filter {
            selectedLearnerIds?.contains(it.id!!) ?: false
        }


        // The adapter lists one row per learner plus one footer row at the end.
        val rv = object : RecyclerViewAdapter<Learner>(learnerSearchResults) {

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {

                if (viewType == R.layout.update_class_move_learners_footer) {
                    return UpdateClassMoveLearnersFooter(view)
                }

                return UpdateClassMoveLearners(view)
            }

            override fun getItemCount(): Int {
                // One extra row for the footer, so 3 learners give 4 rows with the footer at
                // position 3.
                return super.getItemCount() + 1
            }

            override fun getItemViewType(pos: Int): Int {
                // The footer's position equals the learner count, which is the first index past
                // the learners.
                return if (pos == learnerSearchResults.size) {
                    R.layout.update_class_move_learners_footer
                } else super.getItemViewType(pos)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
                if (pos < learnerSearchResults.size) {
                    super.onBindViewHolder(holder, pos)
                    val cb = holder.itemView.findViewById<CheckBox>(R.id.chk_learner)
                    // The row checkboxes are cleared and disabled so the list only displays the
                    // selection and cannot change it.
                    cb.isChecked = false
                    cb.isEnabled = false

                } else {
                    //Adding footer
                    val btnNext =
                        holder.itemView?.findViewById<Button>(R.id.btnNext) as Button
                    val btnBack =
                        holder.itemView?.findViewById<Button>(R.id.btnBack) as Button
                    val spinnerAssignClass =
                        holder.itemView?.findViewById<Spinner>(R.id.spinner_assign_class) as Spinner
                    // The spinner is refilled every time the footer is bound, so any choice made
                    // before the footer scrolls out and is rebound is reset.
                    fetchAgeGroups(spinnerAssignClass)
                    spinnerAssignClass.visibility = View.VISIBLE
                    btnBack.setOnClickListener {
                        activity?.onBackPressed()
                    }

                    btnNext.setOnClickListener {
                        // Position 0 is the hint entry that fetchAgeGroups inserts, so it counts
                        // as no choice.
                        if (spinnerAssignClass.selectedItemPosition == 0) {
                            Toast.makeText(
                                activity,
                                getString(R.string.please_select_class),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            showConfirmDialog(
                                learnerSearchResults, spinnerAssignClass
                                    .selectedItem as AgeGroupInfo
                            )
                        }
                    }

                }

            }

            override fun getLayoutId(position: Int, obj: Learner): Int {
                return R.layout.update_class_move_learners_row
            }

            override fun onItemClick(position: Int, view: View, obj: Learner) {
            }
        }

        // This needs the view to exist, which holds because databind is only called from
        // onViewCreated.
        view!!.findViewById<RecyclerView>(R.id.rvlist).adapter = rv

    }

    private fun showConfirmDialog(
        learnerSearchResults: List<Learner>,
        dtoClass: AgeGroupInfo
    ) {
        val dialog = Dialog(activity!!)
        val inflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.myschool_update_class_4, null).apply {
            var tvTitle = findViewById(R.id.tvTitle) as TextView
            var tvClassName = findViewById(R.id.tv_classname) as TextView
            var tvClassDetails = findViewById(R.id.tv_classdetails) as TextView
            var btnClose = findViewById(R.id.btnBack) as TextView
            var btnConfirm = findViewById(R.id.btnConfirm) as TextView
            // This cast throws if the "selected_ageGroup" argument is missing.
            val selectedAgeGroup =
                arguments?.getParcelable<AgeGroupInfo>("selected_ageGroup") as AgeGroupInfo
            tvClassDetails.setVisibility(View.GONE)
            tvTitle.setText("Please confirm action.")
            tvClassName.setText(
                "Move ${learnerSearchResults.size} learners from ${selectedAgeGroup.label} Age Group to ${dtoClass.label}")

            // The dialog is dismissed before the move starts, so it cannot be confirmed twice.
            btnConfirm.setOnClickListener {
                dialog.dismiss()
                moveLearners(learnerSearchResults, dtoClass)
            }
            btnClose.setOnClickListener {
                dialog.dismiss()
            }
        }

        // The window's current attributes are copied first, so only size and gravity change.
        val lp = WindowManager.LayoutParams().apply {
            copyFrom(dialog?.window?.attributes)
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.MATCH_PARENT
            gravity = Gravity.CENTER
        }

        dialog.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(view)
            setCancelable(false)
            window?.attributes = lp
        }
        // This runs after the attributes are set and overrides the height to WRAP_CONTENT, so the
        // dialog is full width but only as tall as its content.
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.show()
    }

    private fun moveLearners(
        learnerSearchResults: List<Learner>,
        dtoClass: AgeGroupInfo
    ) {
        // The ids are read, and checked for null, on the calling thread before the worker thread
        // starts.
        val schoolId = DataManager.schoolInstance.id!!
        val destinationClassId = dtoClass.id!!
        var progressBar = activity?.showloader()

        // The repository call runs off the main thread, and its callback switches back to the UI
        // thread to show the dialog.
        thread {
            DataFacade(activity).classRepository.moveAgeGroupLearners(
                schoolId = schoolId,
                ageGroupId = destinationClassId,
                learners = learnerSearchResults
            ) {
                activity?.runOnUiThread {
                    showSuccessDialog()
                }
            }

            // The loader is dismissed once moveAgeGroupLearners returns.
            progressBar?.dismiss()
        }
    }

    private fun showSuccessDialog() {
        val dialog = Dialog(activity!!)
        val inflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.myschool_update_class_5, null).apply {
            var btnClose = findViewById(R.id.btnClose) as TextView
            var tvClasses = findViewById(R.id.tv_welldone_message) as TextView
            tvClasses.setText(getString(R.string.your_age_group_has_been_updated))
            btnClose.setOnClickListener {
                dialog.dismiss()
                activity?.let {
                    // Pops every back-stack entry above the one named "School", and that entry
                    // too, because of POP_BACK_STACK_INCLUSIVE.
                    it.supportFragmentManager.popBackStack("School", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }
        }

        val lp = WindowManager.LayoutParams().apply {
            copyFrom(dialog?.window?.attributes)
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.MATCH_PARENT
            gravity = Gravity.CENTER
        }

        dialog.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(view)
            setCancelable(false)
            window?.attributes = lp
        }
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.show()
    }

    private fun fetchAgeGroups(spinnerAssignClass: Spinner) {
        // The list is copied so that removing the current group and adding the hint leave the
        // shared DataManager list unchanged.
        val ageGroups = DataManager.ageGroupInfoList.toMutableList()
        val excludeAgeGroup = arguments?.getParcelable<AgeGroupInfo>("selected_ageGroup") as AgeGroupInfo
        // remove matches by equals and removes at most one entry, so the learners' current group
        // is not offered as a destination.
        ageGroups.remove(excludeAgeGroup)

        // Add the hint to the spinner
        val ageGroupInfo = AgeGroupInfo().apply {
            label = resources.getString(R.string.select_an_age_group)
        }
        // The hint goes at index 0, which is the position that btnNext treats as no selection.
        ageGroups.add(0, ageGroupInfo)
        val spinnerDataAdapter = ArrayAdapter(
            this.activity!!, R.layout.custom_spinner_item, ageGroups
        )
        spinnerDataAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        spinnerAssignClass.adapter = spinnerDataAdapter

        // The spinner starts on the age group of DataManager.learnerInstance when it is in the
        // list. If it is missing, for example because it was the excluded group, indexOf returns
        // -1 and the hint stays selected.
        if (DataManager.learnerInstance.age_group_info != null) {
            val ageGroup = ageGroups.find {
                it.id == DataManager.learnerInstance.age_group_info?.id
            }
            val ageGroupIndex = ageGroups.indexOf(ageGroup)
            if (ageGroupIndex >= 0) {
                spinnerAssignClass.setSelection(ageGroupIndex, false)
            }
        }


    }

}
