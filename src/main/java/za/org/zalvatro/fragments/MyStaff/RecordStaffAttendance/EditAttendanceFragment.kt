/*
 * Shows the staff attendance for one date and lets the user mark attendance, add temporary staff
 * and submit the result. The rows come from the shared DataManager.Factory.staffAttendanceList.
 * The fragment's arguments act as shared state: "attendance_date", "heading_label" and "edit_mode"
 * must be present, and each handler reads them again when it runs. In read-only mode, the warning
 * dialog writes edit_mode=true back into the arguments, then relabels the screen and rebinds the
 * rows. Enrolling and submitting run on worker threads, report back through repository callbacks
 * and return to the UI thread for refreshes and dialogs.
 */
package za.org.zalvatro.fragments.MyStaff.RecordStaffAttendance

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
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.common.validateRequired
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.data.models.StaffAttendance
import za.org.zalvatro.holders.StaffAttendanceViewHolder

class EditAttendanceFragment : Fragment(),View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.my_staff_attendance,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The `!!` makes a missing "attendance_date" argument throw here, before any binding
        // happens.
        requireView().findViewById<TextView>(R.id.tv_date).text = arguments?.getString("attendance_date")!!
        databind()
        toggleEditMode()
        requireView().findViewById<Button>(R.id.btnSubmit).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.floating_add_button).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.floating_edit_button).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            za.org.zalvatro.giraffe.R.id.btnSubmit -> {
                // Read at click time rather than cached, so it reflects a switch made through the
                // warning dialog. The same button records attendance in edit mode and acts as Back
                // otherwise.
                val editMode = arguments?.getBoolean("edit_mode")!!
                if (editMode){
                    recordAttendance()
                }else{
                    activity?.onBackPressed()
                }
            }
            za.org.zalvatro.giraffe.R.id.floating_add_button -> {
                showTemporaryStaffDialog()
            }
            za.org.zalvatro.giraffe.R.id.floating_edit_button -> {
               showWarningDialog()
            }
        }
    }

    private fun databind() {

            // The adapter is built over the shared list, so code that changes that list
            // (enrolTemporaryStaff) must call notifyDataSetChanged for the new rows to appear.
            val adapter = object : RecyclerViewAdapter<StaffAttendance>(DataManager.Factory.staffAttendanceList) {

                override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                    return StaffAttendanceViewHolder(view)
                }
                override fun getLayoutId(position: Int, obj: StaffAttendance): Int {
                    return R.layout.my_staff_attendance_row
                }

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    super.onBindViewHolder(holder, position)
                        val holder_view = holder.itemView.findViewById<CheckBox>(R.id.chk_staff)
                        // Read on every bind, so the notifyDataSetChanged after switching to edit
                        // mode re-enables the checkboxes of rows already on screen.
                        holder_view.isEnabled = arguments?.getBoolean("edit_mode")!!
                        // When attended_past equals the Int form of false, the row shows the past
                        // absence date, reformatted by Utils.formatAppDate. Any other value leaves
                        // no absence to show.
                        when (DataManager.Factory.staffAttendanceList[position].attended_past){
                            false.toInt() -> {
                                holder.itemView.findViewById<TextView>(R.id.tv_absences).text = getString(R.string.absent_on_date,
                                    Utils.formatAppDate(DataManager.Factory.staffAttendanceList[position].day_of_attendance_past.toSafeString()))
                            }
                            else -> {
                                // Rows are recycled, so the text must be cleared explicitly, or a
                                // previous row's absence message would linger.
                                holder.itemView.findViewById<TextView>(R.id.tv_absences).text = ""
                            }
                        }

                }

                override fun onItemClick(position: Int, view: View, obj: StaffAttendance) {
                    when(view.id){
                        R.id.chk_staff -> {
                            // The checkbox state goes straight onto the list element, and
                            // recordAttendance later snapshots and submits that same element.
                            val attended = (view as CheckBox).isChecked.toInt()
                            obj.attended = attended
                        }
                        R.id.tvReason -> {
                            // The reason screen only opens in edit mode and receives just the
                            // staff id. Taps in read-only mode do nothing.
                            val edit_mode = arguments?.getBoolean("edit_mode")!!
                            if (edit_mode){
                                val fragment = ReasonFragment()
                                val bundle = Bundle()
                                bundle.putString("staff_id", obj.staffId)
                                fragment.arguments = bundle
                                HomeScreen.homeScreen?.loadPage(fragment)
                            }

                        }
                    }
                }
            }

            requireView().findViewById<RecyclerView>(R.id.rv_staff_list).adapter = adapter
            requireView().findViewById<RecyclerView>(R.id.rv_staff_list).isNestedScrollingEnabled = false

    }

    /**
     * The submit button is always visible. Edit mode labels it "Submit" and shows the add button,
     * while read-only mode labels it "Back" and shows the edit button instead. Both the heading
     * and the mode come from arguments and must be present.
     */
    private fun toggleEditMode() {
        requireView().findViewById<TextView>(R.id.tv_heading_label).text = arguments?.getString("heading_label")!!
        val edit_mode = arguments?.getBoolean("edit_mode")!!
        if (edit_mode){
            requireView().findViewById<Button>(R.id.btnSubmit).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.btnSubmit).text = "Submit"
            requireView().findViewById<FloatingActionButton>(R.id.floating_add_button).visibility = View.VISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.floating_edit_button).visibility = View.GONE
        }else{
            requireView().findViewById<Button>(R.id.btnSubmit).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.btnSubmit).text = "Back"
            requireView().findViewById<FloatingActionButton>(R.id.floating_add_button).visibility = View.GONE
            requireView().findViewById<FloatingActionButton>(R.id.floating_edit_button).visibility = View.VISIBLE
        }
    }

    /**
     * A confirmation step before leaving read-only mode. Back only closes the dialog, while Next
     * turns edit mode on for the rest of this fragment's life.
     */
    private fun showWarningDialog() {
        val mDialogView = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val myView = mDialogView.inflate(R.layout.my_learners_attendance2, null)

        val editDialog = Dialog(activity!!)
        val btnBack = myView.findViewById<Button>(za.org.zalvatro.giraffe.R.id.btnBack)
        val btnNext = myView.findViewById<Button>(za.org.zalvatro.giraffe.R.id.btnNext)

        btnBack.setOnClickListener {
            editDialog.dismiss()
        }

        btnNext.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                editDialog.dismiss()
                // The mode is stored in the arguments, not in a field, because toggleEditMode,
                // onClick and the row binding all read it from there.
                arguments?.putBoolean("edit_mode", true)
                arguments?.putString("heading_label", "Take Staff Attendance")!!
                toggleEditMode()
                // Rebinding is what re-enables the row checkboxes; toggleEditMode alone only
                // changes the buttons and heading.
                requireView().findViewById<RecyclerView>(R.id.rv_staff_list).adapter?.notifyDataSetChanged()
            }

        })

        // The dialog's default attributes are copied and then widened to full width. The later
        // setLayout call replaces the MATCH_PARENT height with WRAP_CONTENT.
        val wmlp = WindowManager.LayoutParams()

        wmlp.copyFrom(editDialog.window?.attributes)
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.gravity = Gravity.CENTER
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of it.
        editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        editDialog.setContentView(myView)
        // With cancelling off, the back key and outside touches do not close the dialog; only its
        // own buttons do.
        editDialog.setCancelable(false)
        editDialog.window?.attributes = wmlp
        editDialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        editDialog.show()
    }

    /**
     * Shown after a successful submit. Closing it also pops this fragment, so the user cannot
     * resubmit from the now-emptied list.
     */
    internal fun showSuccessDialog() {
        val mDialogView = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val myView = mDialogView.inflate(R.layout.my_staff_attendance3, null)

        val editDialog = Dialog(activity!!)
        val btnClose = myView.findViewById<Button>(za.org.zalvatro.giraffe.R.id.btnClose)

        btnClose.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                editDialog.dismiss()
                activity?.onBackPressed()
            }
        })

        val wmlp = WindowManager.LayoutParams()

        wmlp.copyFrom(editDialog.window?.attributes)
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.gravity = Gravity.CENTER
        editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        editDialog.setContentView(myView)
        editDialog.setCancelable(false)
        editDialog.window?.attributes = wmlp
        editDialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        editDialog.show()
    }

    private fun showTemporaryStaffDialog() {
        val mDialogView = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val myView = mDialogView.inflate(R.layout.my_learners_attendance4, null)

        val editDialog = Dialog(activity!!)
        val btnBack = myView.findViewById<Button>(za.org.zalvatro.giraffe.R.id.btnBack)
        val btnAdd = myView.findViewById<Button>(R.id.btnAdd)
        val inputTempStaffName = myView.findViewById<EditText>(R.id.txt_learner_name)
        myView.findViewById<TextView>(R.id.tvConfirmation).text = getString(R.string.please_confirm_you_want_to_add_this_temporary_staff)

        btnBack.setOnClickListener { editDialog.dismiss() }

        btnAdd.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                // The name must first pass the required check, then split into at least two
                // space-separated parts. For example, "Ann" gives one part and shows the toast,
                // while "Ann Lee" gives two and is enrolled. The untrimmed text is what gets
                // passed on.
                if (inputTempStaffName.validate(getString(R.string.this_field_is_required)) { txt: String -> txt.validateRequired() })
                    if (inputTempStaffName.text.toString().trim().split(' ').size < 2)
                        Toast.makeText(activity,"Please specify the full name of the staff", Toast.LENGTH_SHORT).show()
                    else {
                        editDialog.dismiss()
                        enrolTemporaryStaff(inputTempStaffName.text.toString())

                    }
            }

        })

        val wmlp = WindowManager.LayoutParams()

        wmlp.copyFrom(editDialog.window?.attributes)
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.gravity = Gravity.CENTER
        editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        editDialog.setContentView(myView)
        editDialog.setCancelable(false)
        editDialog.window?.attributes = wmlp
        editDialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        editDialog.show()
    }

    /**
     * The loader is shown on the UI thread before the worker starts. The repository callback
     * appends a StaffAttendance for the new staff member, with the screen's date converted by
     * Utils.formatSysDate, to the shared list the adapter shows.
     */
    private fun enrolTemporaryStaff(staffName: String){
        val school_id = DataManager.Factory.schoolInstance.id!!
        val progressDialog = activity?.showloader()
        thread(true){
            DataFacade(activity).staffRepository.enrolStaffTemp(staffName, null, schoolId = school_id, callback = { data: Staff ->
                val day_of_attendance_past = arguments?.getString("attendance_date")!!
                DataManager.Factory.staffAttendanceList.add(StaffAttendance(data.id!!, data.first_name, data.last_name,
                    Utils.formatSysDate(day_of_attendance_past), is_temporary = data.is_temporary))
                activity?.runOnUiThread {
                    // `view?.` skips the refresh if the fragment's view has been destroyed by the
                    // time the callback finishes.
                    view?.findViewById<RecyclerView>(R.id.rv_staff_list)?.adapter?.notifyDataSetChanged()
                }
            })
            // Runs on the worker thread once enrolStaffTemp returns.
            progressDialog?.dismiss()
        }
    }
    private fun recordAttendance() {
        val school_id = DataManager.Factory.schoolInstance.id!!
        // toList copies the list into a new one, so the callback's replacement of the shared list
        // does not change what is sent. The elements themselves are the same objects the
        // checkboxes updated.
        val staffAttendanceList = DataManager.Factory.staffAttendanceList.toList()
        val attendanceDate = arguments?.getString("attendance_date")!!
        val progressDialog = activity?.showloader()
        thread(true){
            // On success the shared list is replaced with an empty one, so the next attendance
            // screen starts without these rows. The success dialog is then shown on the UI thread,
            // because this callback runs off it.
            DataFacade(activity).staffRepository.recordStaffAttendance(staffAttendanceList, schoolId = school_id, attendanceDate = attendanceDate, callback = {
                DataManager.Factory.staffAttendanceList = ArrayList()
                activity?.runOnUiThread {
                    showSuccessDialog()
                }
            })
            progressDialog?.dismiss()
        }

    }
}
