/*
 * Second step of moving learners to another class: it lists the chosen learners read-only, with a
 * footer row holding a target-class spinner and Back/Next buttons. Next opens a confirmation
 * dialog, and confirming runs the repository move on a worker thread, then shows a success dialog
 * that pops the back stack to "School". Learner ids come from the "learners_id" fragment argument.
 * Learners, the school, the current class and the class list are read from shared state in
 * DataManager.Factory.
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
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.holders.UpdateClassMoveLearners
import za.org.zalvatro.holders.UpdateClassMoveLearnersFooter

class MoveLearnersStep2Fragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.move_learners_step1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The inflated layout carries a confirmation checkbox that this step does not use, so it
        // is hidden before binding.
        val chkConfirm = requireView().findViewById<CheckBox>(R.id.chkConfirm)
        chkConfirm.visibility = View.GONE
        databind()
    }

    private fun databind() {
        // Keeps learners from learnerSearchResults whose id is in the argument array, in
        // search-result order, so ids ["a","c"] against results [a,b,c] give [a,c]. With no
        // argument the list is empty and only the footer shows.
        val learnersId = arguments?.getStringArray("learners_id")
        val learners =
            DataManager.Factory.learnerSearchResults.filter { learnersId != null && learnersId.contains(it.id!!) }.toList()
        val adapter = object : RecyclerViewAdapter<Learner>(learners) {
            override fun onItemClick(position: Int, itemView: View, obj: Learner) {

            }

            override fun getLayoutId(position: Int, obj: Learner): Int {
                return R.layout.update_class_move_learners_row
            }

            // One extra row at the end for the footer
            override fun getItemCount() = super.getItemCount() + 1

            // The position just past the last learner is the footer, so 3 learners use rows 0–2
            // and the footer sits at 3. The footer's layout id doubles as its view type, which
            // getViewHolder checks.
            override fun getItemViewType(position: Int): Int {
                return if (position == learners.size) R.layout.update_class_move_learners_footer else super.getItemViewType(
                    position
                )
            }

            override fun getViewHolder(
                view: View, viewType: Int
            ): RecyclerView.ViewHolder {
                return if (viewType == R.layout.update_class_move_learners_footer) UpdateClassMoveLearnersFooter(
                    view
                )
                else UpdateClassMoveLearners(view)
            }

            override fun onBindViewHolder(
                holder: RecyclerView.ViewHolder, position: Int
            ) {
                // Learner rows are bound by the base adapter, then their checkboxes are forced
                // unchecked and disabled so the selection cannot change here.
                if (position < learners.size) {
                    super.onBindViewHolder(holder, position)
                    val chk_learner = holder.itemView.findViewById<CheckBox>(R.id.chk_learner)
                    chk_learner.isChecked = false
                    chk_learner.isEnabled = false
                } else {
                    val btnNext = holder.itemView.findViewById<Button>(R.id.btnNext)
                    val btnBack = holder.itemView.findViewById<Button>(R.id.btnBack)
                    val spinner_assign_class =
                        holder.itemView.findViewById<Spinner>(R.id.spinner_assign_class)
                    // The spinner is refilled each time the footer row is bound.
                    fetchClasses(spinner_assign_class)
                    spinner_assign_class.visibility = View.VISIBLE
                    btnBack.setOnClickListener { v -> activity?.onBackPressed() }
                    // Index 0 is the "select class" entry that fetchClasses inserts, so Next only
                    // proceeds once a real class is picked. The cast holds because the spinner
                    // adapter holds ClassInfo items.
                    btnNext.setOnClickListener { v ->
                        if (spinner_assign_class.selectedItemPosition == 0) {
                            Toast.makeText(
                                activity, getString(R.string.please_select_class), Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            showConfirmDialog(
                                learners, spinner_assign_class.selectedItem as ClassInfo
                            )
                        }
                    }
                }
            }

        }
        val rvlist = requireView().findViewById<RecyclerView>(R.id.rvlist)
        rvlist.adapter = adapter
    }

    /**
     * School id comes from the shared school instance and class id from the picked class. The
     * callback passed to moveClassLearners posts the success dialog to the UI thread through
     * runOnUiThread.
     */
    private fun moveLearners(learners: List<Learner>, classInfo: ClassInfo) {
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val classId = classInfo.id!!
        val loading = activity?.showloader()
        thread {
            DataFacade(activity as Context).classRepository.moveClassLearners(
                schoolId, classId, learners
            ) {
                activity?.runOnUiThread {
                    showSuccessDialog()
                }
            }
            // This runs on the worker thread once moveClassLearners returns.
            loading?.dismiss()
        }
    }

    /**
     * Builds a non-cancelable dialog, so the user must press Confirm or Back. Confirm closes it
     * before starting the move, and Back only closes it.
     */
    fun showConfirmDialog(learners: List<Learner>, classInfo: ClassInfo) {
        val dialog = Dialog(activity!!)
        val inflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.myschool_update_class_4, null)

        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        val tv_classname = view.findViewById<TextView>(R.id.tv_classname)
        val tv_classdetails = view.findViewById<TextView>(R.id.tv_classdetails)
        val btnBack = view.findViewById<TextView>(R.id.btnBack)
        val btnConfirm = view.findViewById<TextView>(R.id.btnConfirm)

        tv_classdetails.visibility = View.GONE
        tvTitle.text = "Please confirm action."
        // With 3 learners, current class "7A" and target "7B", this reads "Move 3 learners from 7A
        // Class to 7B".
        tv_classname.text = "Move ${learners.size} learners from ${DataManager.Factory.classInfoInstance.name} Class to ${classInfo.name}"



        btnConfirm.setOnClickListener { v ->
            dialog.dismiss()
            moveLearners(learners, classInfo)
        }

        btnBack.setOnClickListener { v ->
            dialog.dismiss()
        }


        // Window attributes are copied, then set to full size and centred. The later setLayout
        // call replaces the height with WRAP_CONTENT, giving a full-width dialog as tall as its
        // content.
        var layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window?.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER

        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.setCancelable(false)
        dialog.window?.attributes = layoutParams
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.show()
    }

    /**
     * Close dismisses the dialog and pops the back stack up to and including the entry named
     * "School", leaving this flow.
     */
    fun showSuccessDialog() {
        val dialog = Dialog(activity!!)
        val inflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.myschool_update_class_5, null)


        val btnClose = view.findViewById<TextView>(R.id.btnClose)
        btnClose.setOnClickListener { v ->
            dialog.dismiss()
            // Nothing is popped unless a back stack entry was added under the name "School".
            activity?.supportFragmentManager?.popBackStack("School", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }


        var layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window?.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.setCancelable(false)
        dialog.window?.attributes = layoutParams
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.show()
    }

    fun fetchClasses(spinner_assign_class: Spinner) {
        // Works on a copy, so the shared classInfoList is left untouched. remove drops only the
        // first element equal to the current class, so it cannot be picked as the target.
        val classes =
            (DataManager.Factory.classInfoList.toMutableList()).also { cls ->
                cls.remove(DataManager.Factory.classInfoInstance)
            }
        // The placeholder with id "0" goes first, so [7A, 7B, 7C] with current 7A becomes [Select
        // class, 7B, 7C].
        val selectClass = ClassInfo("0")
        selectClass.name = getString(R.string.select_class)
        classes.add(0, selectClass)
        val adapter = ArrayAdapter(
            activity!!, R.layout.custom_spinner_item, classes
        )
        // The closed spinner and its open drop-down use separate row layouts.
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        spinner_assign_class.adapter = adapter
    }
}
