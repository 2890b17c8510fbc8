/*
 * Shows one class's attendance for the date passed in the "attendance_date" argument, and lets the
 * user switch from viewing to editing, add temporary learners and submit the result. The
 * "edit_mode" boolean in the fragment's arguments is the single flag that toggleEditMode and the
 * list adapter read; the warning dialog sets it to true and then refreshes both the buttons and
 * the list. The rows come from DataManager.learnerAttendanceList, shared state that checkbox
 * clicks update in place, enrolTemporaryLearner appends to, and recordAttendance replaces with an
 * empty list after a save. Submission runs from the footer button to the confirmation dialog, then
 * to recordAttendance on a worker thread, then to the success dialog on the UI thread, which
 * finally pops the back stack to "Attendance".
 */
package za.org.zalvatro.fragments.MyLearners.RecordAttendance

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
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.validateRequired
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.LearnerAttendance
import za.org.zalvatro.holders.LearnerAttendanceViewHolder
import za.org.zalvatro.holders.LearnerAttendanceViewHolderFooter

/**
 * Acts as its own click listener, so both floating buttons are dispatched through onClick; the
 * arguments must carry "attendance_date", while a missing "edit_mode" reads as false, which means
 * view mode.
 */
class EditAttendanceFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.edit_attendance, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! makes setup throw if the fragment was created without "attendance_date"; the same
        // string is shown unchanged and is later handed to both repositories.
        val date = this.arguments?.getString("attendance_date")!!

        requireView().findViewById<TextView>(R.id.tv_classname).text =
            DataManager.classInfoInstance.name

        requireView().findViewById<TextView>(R.id.tv_date).text = date

        // Both calls read the current "edit_mode" argument, so the initial row state and the
        // initial button state agree.
        databind()
        toggleEditMode()

        view.findViewById<FloatingActionButton>(R.id.floating_add_button).setOnClickListener(this)
        view.findViewById<FloatingActionButton>(R.id.floating_edit_button).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
           R.id.floating_add_button -> showTemporaryLearnerDialog()
           R.id.floating_edit_button -> showWarningDialog()
        }
    }

    private fun databind() {

        val adapter: RecyclerViewAdapter<LearnerAttendance> =
            object : RecyclerViewAdapter<LearnerAttendance>(DataManager.learnerAttendanceList) {

                // The view type is a layout id (see getItemViewType), so the footer layout gets
                // the footer holder and every other row gets a learner holder.
                override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {

                    return if (viewType == R.layout.attendance_list_item_footer)
                        LearnerAttendanceViewHolderFooter(view)

                    else LearnerAttendanceViewHolder(view)
                }

                override fun getLayoutId(position: Int, obj: LearnerAttendance): Int {
                    return R.layout.attendance_list_item
                }

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

                    // Positions 0 to count-1 are learners and position count is the footer; with 3
                    // learners, positions 0, 1 and 2 bind rows and position 3 binds the submit
                    // footer.
                    val count = DataManager.learnerAttendanceList.count()

                    if (position < count) {

                        super.onBindViewHolder(holder, position)

                        val box = holder.itemView.findViewById<CheckBox>(R.id.chk_learner)
                        // Checkboxes are enabled only in edit mode; after the warning dialog sets
                        // the flag, notifyDataSetChanged rebinds every row, and that is what
                        // enables them.
                        box.isEnabled = arguments!!.getBoolean("edit_mode")

                    } else {

                        // Footer row: the submit button is only shown in edit mode
                        val btnSubmit = holder.itemView.findViewById<Button>(R.id.btnSubmit)

                        // The flag is read again on every bind, so the footer follows a change
                        // made after the adapter was created.
                        val mode = arguments!!.getBoolean("edit_mode")

                        if (mode) {

                            btnSubmit.visibility = View.VISIBLE

                            btnSubmit.setOnClickListener { showConfirmationDialog() }

                        } else {

                            btnSubmit.visibility = View.GONE

                            // Clearing the listener means that in view mode the footer holds no
                            // path to showConfirmationDialog.
                            btnSubmit.setOnClickListener(null)
                        }
                    }
                }


                // One extra item for the footer
                override fun getItemCount(): Int {
                    return super.getItemCount() + 1
                }

                // Only clicks on the checkbox change data: its checked state, converted with
                // toInt, is written into the shared LearnerAttendance object that recordAttendance
                // later sends.
                override fun onItemClick(position: Int, view: View, obj: LearnerAttendance) {

                    if (view.id == R.id.chk_learner) {

                        val chkBox = view as CheckBox

                        obj.attended = chkBox.isChecked.toInt()
                    }
                }

                override fun getItemViewType(position: Int): Int {

                    // The position just past the last learner is the footer; the extra item
                    // counted in getItemCount lands there.
                    return if (position == DataManager.learnerAttendanceList.count())
                        R.layout.attendance_list_item_footer

                    else super.getItemViewType(position)

                }

            }
        val rvLearners = requireView().findViewById<RecyclerView>(R.id.rv_learners_list)
        rvLearners.layoutManager = LinearLayoutManager(activity)
        rvLearners.adapter = adapter
    }

    /**
     * Exactly one floating button is visible at a time: add in edit mode, edit in view mode.
     * Nothing here switches edit mode off again.
     */
    private fun toggleEditMode() {

        val mode = arguments!!.getBoolean("edit_mode")

        if (mode) {

            requireView().findViewById<FloatingActionButton>(R.id.floating_add_button).visibility =
                View.VISIBLE

            requireView().findViewById<FloatingActionButton>(R.id.floating_edit_button).visibility =
                View.GONE

        } else {

            requireView().findViewById<FloatingActionButton>(R.id.floating_add_button).visibility =
                View.GONE

            requireView().findViewById<FloatingActionButton>(R.id.floating_edit_button).visibility =
                View.VISIBLE

        }
    }

    /**
     * Builds a non-cancelable dialog that asks for a temporary learner's name and enrols the
     * learner only after both checks pass.
     */
    private fun showTemporaryLearnerDialog() {


        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val customView = inflater.inflate(R.layout.my_learners_attendance4, null)

        val mDialog = Dialog(activity!!)

        val btnBack = customView.findViewById<Button>(R.id.btnBack)
        val btnAdd = customView.findViewById<Button>(R.id.btnAdd)
        val txtLearner = customView.findViewById<EditText>(R.id.txt_learner_name)
        val txtTitle = customView.findViewById<TextView>(R.id.tvConfirmation)

        txtTitle.text = getString(R.string.please_confirm_you_want_to_add_this_temporary_learner)

        btnBack.setOnClickListener { mDialog.dismiss() }

        btnAdd.setOnClickListener {

            // The required-field check runs first, and the full-name rule is applied only to
            // non-empty input.
            if (validate(txtLearner, getString(R.string.this_field_is_required)) { it.validateRequired() }) {

                val learnerName = txtLearner.text.toString()

                // A full name needs at least a first and a last name
                if (learnerName.trim().split(' ').count() < 2) {

                    // For example, "Thabo" trims and splits into 1 part and gets this toast, while
                    // "Thabo Mokoena" gives 2 parts and proceeds. Splitting is on single spaces,
                    // so "A  B" yields 3 parts, one of them empty.
                    Toast.makeText(
                        activity, "Please specify the full name of the learner",
                        Toast.LENGTH_SHORT
                    ).show()

                } else {

                    mDialog.dismiss()

                    // The untrimmed text is passed on, so any leading or trailing spaces reach the
                    // repository.
                    enrolTemporaryLearner(txtLearner.text.toString())
                }
            }
        }

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(mDialog.window?.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it; the height set just above is then replaced by WRAP_CONTENT through
        // setLayout.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog.setContentView(customView)
        // Back presses and outside touches do not close the dialog, so its own buttons are the
        // only way out.
        mDialog.setCancelable(false)
        mDialog.window?.attributes = layoutParams
        mDialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT)
        mDialog.show()
    }

    /**
     * Summarises the pending attendance and calls recordAttendance only once the user has ticked
     * the confirmation checkbox.
     */
    internal fun showConfirmationDialog() {

        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val customView = inflater.inflate(R.layout.my_learners_attendance5, null)

        val mDialog = Dialog(activity!!)

        val btnBack = customView.findViewById<Button>(R.id.btnBack)
        val btnConfirm = customView.findViewById<Button>(R.id.btnConfirm)
        val chkConfirm = customView.findViewById<CheckBox>(R.id.chk_confirm)
        val tvConfirmation = customView.findViewById<TextView>(R.id.tv_attendance_confirm_notes)
        val date = arguments?.getString("attendance_date")!!

        val stringBuilder = StringBuilder()

        // For example, with 10 rows, 7 marked attended and 2 flagged temporary, the text reads
        // "<date> 7/10 Present" followed by "Temporary Learners Added - 2"; the temporary line is
        // left out when the count is 0.
        val present = DataManager.learnerAttendanceList.count { it.attended==true.toInt() }
        val total = DataManager.learnerAttendanceList.count()
        val it = DataManager.learnerAttendanceList.filter { it.temporary==true.toInt() }
        val newLearners = it.count()

        stringBuilder.append(DataManager.classInfoInstance.name)
        stringBuilder.appendln()
        stringBuilder.append("$date $present/$total Present")
        stringBuilder.appendln()
        if (newLearners>0) {
            stringBuilder.append("Temporary Learners Added - $newLearners")
            stringBuilder.appendln()
        }


        tvConfirmation.text = stringBuilder.toString()

        btnBack.setOnClickListener { mDialog.dismiss() }

        btnConfirm.setOnClickListener {

            // An unticked checkbox leaves the dialog open and only shows a toast.
            if (!chkConfirm.isChecked) {

                Toast.makeText(
                    activity, getString(R.string.please_read_and_tick_the_above_checkbox),
                    Toast.LENGTH_SHORT
                ).show()
            } else {

                mDialog.dismiss()

                recordAttendance()
            }
        }

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(mDialog.window?.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog.setContentView(customView)
        mDialog.setCancelable(false)
        mDialog.window?.attributes = layoutParams
        mDialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT)
        mDialog.show()
    }

    /**
     * Reuses the enrolment success layout with an attendance message, and on close leaves this
     * screen.
     */
    internal fun showSuccessDialog() {

        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val customView = inflater.inflate(R.layout.enrol_learner_step6, null)

        val mDialog = Dialog(activity!!)

        val btnOK = customView.findViewById<Button>(R.id.btnClose)
        val txtWelldoneMessage = customView.findViewById<TextView>(R.id.tv_welldone_message)
        txtWelldoneMessage.text = getString(R.string.attendance_successfully_added)

        btnOK.setOnClickListener {

            mDialog.dismiss()

            // POP_BACK_STACK_INCLUSIVE pops every entry above the one named "Attendance" and that
            // entry as well.
            activity?.supportFragmentManager?.popBackStack(
                "Attendance",
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(mDialog.window?.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog.setContentView(customView)
        mDialog.setCancelable(false)
        mDialog.window?.attributes = layoutParams
        mDialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT)
        mDialog.show()
    }

    /**
     * Asks the user to confirm before switching to edit mode; Back leaves the mode unchanged.
     */
    private fun showWarningDialog() {

        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val customView = inflater.inflate(R.layout.my_learners_attendance2, null)

        val mDialog = Dialog(activity!!)

        val btnBack = customView.findViewById<Button>(R.id.btnBack)
        val btnNext = customView.findViewById<Button>(R.id.btnNext)

        btnBack.setOnClickListener { mDialog.dismiss() }

        btnNext.setOnClickListener {

            mDialog.dismiss()

            // The flag lives in the arguments bundle, so toggleEditMode and every later adapter
            // bind see true from here on.
            arguments?.putBoolean("edit_mode", true)

            toggleEditMode()

            val learnersRV = requireView().findViewById<RecyclerView>(R.id.rv_learners_list)

            // A full rebind is needed because each row reads the flag only while it is being
            // bound.
            learnersRV.adapter?.notifyDataSetChanged()
        }

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(mDialog.window?.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog.setContentView(customView)
        mDialog.setCancelable(false)
        mDialog.window?.attributes = layoutParams
        mDialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT)
        mDialog.show()
    }

    /**
     * Enrols a named temporary learner through the repository on a worker thread and appends the
     * result to the shared list.
     */
    private fun enrolTemporaryLearner(learnerName: String) {

        val schoolId = DataManager.schoolInstance.id!!
        // The temporary learner gets the lowest age group found in the class
        val firstInList = DataManager.learnerAttendanceList.minByOrNull { it.age_group_id }
        // The !! throws if the class has no rows. For example, age groups 4, 2 and 4 give 2.
        val ageGroupId = firstInList!!.age_group_id
        val classId = DataManager.classInfoInstance.id!!

        val progressDialog = activity?.let { showloader(it) }


        // The repository call runs off the main thread; the shown code reaches the UI again only
        // through runOnUiThread.
        thread {

            DataFacade(activity).learnerRepository
                .enrolLearnerTemp(
                    learnerName,
                    null,
                    schoolId,
                    ageGroupId,
                    classId
                ) {

                    // Builds the new row from the enrolled learner returned by the repository,
                    // joining first and last name with a space and converting the argument date
                    // with Utils.formatSysDate.
                    val date = this.arguments?.getString("attendance_date")!!

                    DataManager.learnerAttendanceList.add(
                        LearnerAttendance(
                            it.id!!,
                            it.first_name+" "+it.last_name,
                            it.age_group_id!!,
                            it.class_info?.id!!,
                            Utils.formatSysDate(date),
                            temporary = it.is_temporary
                        )
                    )

                    // The shared list is changed on the worker thread, and then the adapter is
                    // told on the UI thread to rebind, which adds the new row above the footer.
                    activity?.runOnUiThread {

                        view?.findViewById<RecyclerView>(R.id.rv_learners_list)
                            ?.adapter?.notifyDataSetChanged()

                    }
                }
            // The loader is dismissed on the worker thread once enrolLearnerTemp returns.
            progressDialog?.dismiss()

        }
    }

    /**
     * Sends the attendance list for this class and date to the repository, then clears the shared
     * list and shows the success dialog.
     */
    private fun recordAttendance() {

        val schoolId = DataManager.schoolInstance.id!!
        val classId = DataManager.classInfoInstance.id!!
        // toList makes a new list for the thread to send, although its elements are the same
        // LearnerAttendance objects that the checkboxes edit.
        val learnerAttendanceList = DataManager.learnerAttendanceList.toList()
        val date = this.arguments?.getString("attendance_date")!!

        val progressDialog = activity?.let { showloader(it) }

        thread {

            DataFacade(activity).classRepository
                .recordClassAttendance(
                    learnerAttendanceList,
                    schoolId,
                    classId,
                    date
                ) {

                   // After a successful record, the shared list is replaced with an empty one, so
                   // the next attendance screen starts empty.
                   DataManager.learnerAttendanceList = ArrayList()

                    // The dialog must be built on the UI thread, which is why it is posted here
                    // and not shown straight from the callback.
                    activity?.runOnUiThread { showSuccessDialog() }

                }
            // The loader is dismissed on the worker thread after recordClassAttendance returns.
            progressDialog?.dismiss()

        }
    }

}
