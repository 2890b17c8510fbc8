/*
 * Records that a staff member has left the school. On view creation it loads the school's exit
 * reasons on a worker thread and shows them as a checkbox list, and each tick or untick updates
 * selectedReasons. Next requires at least one reason, then opens a confirmation dialog with a
 * leaving date that defaults to today and a checkbox that must be ticked. Confirming builds one
 * StaffLeft record per reason and sends them through the staff repository on a worker thread. When
 * the repository reports success, a dialog appears whose Close button pops the back stack through
 * the "Staff" entry. DataManager.schoolInstance and DataManager.staffInstance must be set before
 * this fragment is shown, because their ids are dereferenced with !!.
 */
package za.org.zalvatro.fragments.MyStaff.ViewStaff

import android.app.Activity
import android.app.Dialog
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
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.Reason
import za.org.zalvatro.data.models.StaffLeft
import za.org.zalvatro.holders.ExitStaffReasonViewHolder

class ViewStaffStep3Fragment : Fragment(), View.OnClickListener {
    private var root: View? = null
    /**
     * Added to and removed from only by row clicks in reasondatabind; remove() drops the first
     * element equal to the clicked Reason.
     */
    private val selectedReasons: MutableList<Reason> = ArrayList()
    /**
     * Filled on the worker thread in fetchStaffExitReason and read on the UI thread only inside
     * runOnUiThread after the loop finishes.
     */
    val reasonList = mutableListOf<Reason>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.my_staff_view_screen_05, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        databind()

        fetchStaffExitReason()

        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(this)
    }

    private fun databind() {
        // The name is built as first_name + " " + last_name, so a staff member named Ann Lee shows
        // as "Ann Lee".
        requireView().findViewById<TextView>(R.id.tv_question).text =
            getString(R.string.please_select_staff_exit_reason, DataManager.staffInstance.first_name + " " + DataManager.staffInstance.last_name)

    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.btnNext) {
            // No reasons ticked means a toast and no dialog; every exit record needs a reason id.
            if (selectedReasons.size == 0) {
                Toast.makeText(activity, "Please select at least one reason", Toast.LENGTH_SHORT)
                    .show()
            } else {
                displayLeaveConfirmationStep()
            }

        }
    }

    private fun displayLeaveConfirmationStep() {

        showConfirmationDialog()

    }

    private fun showConfirmationDialog() {

        val activity: Activity = requireActivity()

        val inflater = activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The layout is inflated with no parent, so its root layout params are not applied; the
        // dialog window sizing below sets the size instead.
        val view: View = inflater.inflate(R.layout.my_staff_view_screen_05_01, null)

        val dialog = Dialog(activity)

        val btnBack: TextView = view.findViewById(R.id.btnBack)
        val btnConfirm: TextView = view.findViewById(R.id.btnConfirm)
        val chk_confirm: CheckBox = view.findViewById(R.id.chk_confirm)
        val tv_dateofleaving: TextView = view.findViewById(R.id.tv_dateofleaving)
        val tv_confirmation: TextView = view.findViewById(R.id.tv_confirmation)

        // The text of this view is passed unchanged to markStaffLeft, whether it is today's date
        // or a date chosen in the picker.
        tv_dateofleaving.text = Utils.today()


        tv_confirmation.text = getString(
            R.string.please_confirm_the_staff_is_leaving,
            DataManager.schoolInstance.name
        )

        chk_confirm.text =
            getString(
                R.string.i_confirm_the_staff_has_exited,
                DataManager.schoolInstance.name
            )

        btnBack.setOnClickListener {
            dialog.dismiss()
        }

        tv_dateofleaving.setOnClickListener {
            datepicker(tv_dateofleaving, activity).show()
        }

        // The tick is checked only on Confirm, so the user can untick and retick freely before
        // confirming.
        btnConfirm.setOnClickListener {

            if (!chk_confirm.isChecked) {

                Toast.makeText(
                    activity,
                    getString(R.string.please_read_and_tick_the_above_checkbox),
                    Toast.LENGTH_SHORT
                ).show()

                return@setOnClickListener

            }

            // The dialog closes before markStaffLeft runs, so the loader from markStaffLeft is the
            // only thing shown during the request.
            dialog.dismiss()

            markStaffLeft(tv_dateofleaving.text.toString())

        }

        val wlp = WindowManager.LayoutParams()

        wlp.copyFrom(dialog.window?.attributes)
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT
        wlp.gravity = Gravity.CENTER

        // Android requires requestWindowFeature to be called before setContentView, which is why
        // these two calls stay in this order.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(view)

        // The dialog cannot be cancelled, so only Back or a checked Confirm closes it.
        dialog.setCancelable(false)
        dialog.window?.attributes = wlp
        // This call comes after the attributes are applied and replaces the MATCH_PARENT height
        // with WRAP_CONTENT, leaving a full-width dialog only as tall as its content.
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        dialog.show()

    }

    private fun markStaffLeft(dateOfLeaving: String) {

        val schoolId: Int = DataManager.schoolInstance.id!!
        val staffId: String = DataManager.staffInstance.id!!

        // The comment is read from the fragment's own layout, not from the dialog, so it comes
        // from the screen behind the dialog.
        val txt_comment = requireView().findViewById<EditText>(R.id.txt_comment)

        val comment = txt_comment.text.toString()

        val staffLeftData = mutableListOf<StaffLeft>()

        // one record per selected exit reason
        for ((_, reason) in selectedReasons.withIndex()) {
            val staffLeft =
                StaffLeft("$staffId", "${reason.id}", comment, Utils.formatSysDate(dateOfLeaving))

            staffLeftData.add(staffLeft)

        }

        // The loader is created on the UI thread before the worker starts and is dismissed from
        // the worker once markStaffLeft returns.
        val dialog = activity?.showloader()


        thread {
            DataFacade(activity).staffRepository.markStaffLeft(schoolId, staffId, staffLeftData) {

                // The success callback resets the Learner instance, not the Staff one; a Staff
                // reset happens on the list screen instead.
                DataManager.resetInstance(Learner::class.java)

                // If the fragment is no longer attached, activity is null and the success dialog
                // is skipped.
                activity?.runOnUiThread {

                    showSuccessDialog()

                }

            }

            dialog?.dismiss()


        }


    }

    internal fun showSuccessDialog() {
        val activity: Activity = requireActivity()
        val dialog = Dialog(activity)
        val inflater = activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.my_staff_view_screen_05_02, null)
        view.findViewById<TextView>(R.id.btnClose).setOnClickListener {

            dialog.dismiss()

            // The inclusive pop removes the "Staff" entry that ViewStaffStep1Fragment named in
            // loadPage, along with every entry above it.
            this@ViewStaffStep3Fragment.activity?.supportFragmentManager
                ?.popBackStack("Staff", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }

        val wlp = WindowManager.LayoutParams()

        wlp.copyFrom(dialog.window?.attributes)
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT
        wlp.gravity = Gravity.CENTER

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(view)

        dialog.setCancelable(false)
        dialog.window?.attributes = wlp
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        dialog.show()
    }


    /**
     * The parameter shadows the reasonList property, so the adapter and the index check use
     * whichever list is passed in.
     */
    internal fun reasondatabind(reasonList: MutableList<Reason>) {

        val holder: RecyclerViewAdapter<Reason> =
            object : RecyclerViewAdapter<Reason>(reasonList) {
                override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                    return ExitStaffReasonViewHolder(view)
                }

                override fun onItemClick(itemIndex: Int, view: View, obj: Reason) {
                    // Indexes at or past the end of the list are ignored.
                    if (itemIndex < reasonList.size) {
                        // The row view is cast to CheckBox, and the box's current isChecked state
                        // decides whether the reason is added or removed.
                        if ((view as CheckBox).isChecked) {
                            //when checked, add
                            selectedReasons.add(obj)
                        } else {
                            //when unchecked, remove
                            selectedReasons.remove(obj)
                        }

                    }

                }

                override fun getLayoutId(position: Int, obj: Reason): Int {

                    return R.layout.my_staff_exit_checklist_row

                }

            }

        val rvlist = requireView().findViewById<RecyclerView>(R.id.rvlist)
        rvlist.adapter = holder

    }

    private fun fetchStaffExitReason() {

        val schoolId: Int = DataManager.schoolInstance.id!!

        val dialog = activity?.showloader()

        thread {

            // Each Reason from the repository is copied into a new Reason built from only its id
            // and reason text.
            DataFacade(activity).staffRepository.getStaffExitReason(schoolId) { data: List<Reason> ->

                for (reson in data) {

                    val reason = Reason(reson.id, reson.reason)
                    reasonList.add(reason)

                }

                activity?.runOnUiThread {
                    // An empty result shows a toast, and the list is never bound, so Next can
                    // never pass the size check.
                    if (reasonList.isEmpty()) {

                        Toast.makeText(activity, "No staff exit reason found", Toast.LENGTH_SHORT)
                            .show()

                    } else {
                        reasondatabind(reasonList)
                    }


                }


            }

            // Runs on the worker thread once getStaffExitReason returns.
            dialog?.dismiss()

        }

    }
}
