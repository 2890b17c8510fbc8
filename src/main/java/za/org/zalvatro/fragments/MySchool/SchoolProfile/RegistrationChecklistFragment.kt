/*
 * Shows a school's registration checklist, lets the user tick items, and saves the ticked state
 * back. When the view is created, a worker thread loads the checklist from the school repository,
 * sorts it, marks headings and stores it in regChecklistStatusList. It is then bound to the
 * RecyclerView on the UI thread. Checkbox taps write into those same row objects. The submit
 * button opens a confirmation dialog, and its confirm button sends the list to the repository on
 * another worker thread.
 */
package za.org.zalvatro.fragments.MySchool.SchoolProfile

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
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.RegistrationChecklist
import za.org.zalvatro.holders.RegistrationChecklistViewHolder

class RegistrationChecklistFragment : Fragment(), View.OnClickListener {

    /**
     * A worker thread replaces this list during the fetch, and the UI thread reads it in databind
     * and in the save. It stays empty until a non-empty fetch arrives.
     */
    private var regChecklistStatusList = listOf<RegistrationChecklist>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_registration_checklist,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fetchRegistrationChecklistStatus()

        requireView().findViewById<Button>(R.id.btnSubmit).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnSubmit -> {
                showConfirmationDialog()
            }
        }
    }

    internal fun databind() {
        // A fresh adapter is built over the current list on each call, so this has to run after
        // the fetch has assigned the list.
        val adapter = object : RecyclerViewAdapter<RegistrationChecklist>(regChecklistStatusList) {
            override fun getLayoutId(position: Int, obj: RegistrationChecklist) =
                R.layout.fragment_registration_checklist_item

            override fun getViewHolder(view: View, viewType: Int) =
                RegistrationChecklistViewHolder(view)

            override fun onItemClick(position: Int, view: View, obj: RegistrationChecklist) {

                // Stores the tapped box's state on the row as an int, so the later save sends what
                // the user ticked without reading the views again.
                obj.is_checked = (view as CheckBox).isChecked.toInt()
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                val chkList =
                    holder.itemView.findViewById<CheckBox>(R.id.chk_list)
                // Every bound checkbox is enabled, whatever the row data or the item layout would
                // otherwise set.
                chkList.isEnabled = true
            }
        }

        requireView().findViewById<RecyclerView>(R.id.rv_registration_checklist).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rv_registration_checklist).isNestedScrollingEnabled = false
    }

    private fun fetchRegistrationChecklistStatus() {
        // The !! throws before any loader is shown if the current school has no id.
        val schoolId =DataManager.schoolInstance.id!!

        val dialog = activity?.showloader()
        thread {
            DataFacade(activity).schoolRepository.getRegistrationChecklist(
                schoolId
            ) { data ->
                if (data!!.any()) {
                    regChecklistStatusList = data.sortedBy { row -> row.checklist_id }
                    regChecklistStatusList.forEach {
                        // Example of the heading count below: rows with ids 1, 2 and 3, where 2
                        // and 3 have parent_id 1, give row 1 a count of 2 and so a true heading
                        // flag, while rows 2 and 3 get false.
                        it.is_checked = it.is_checked ?: false.toInt()
                        // An item is a heading when other items name it as their parent
                        it.is_heading = (data.count { flt ->
                            flt.parent_id == it.checklist_id
                        } > 0).toInt()
                    }
                    // Binding is posted to the UI thread because views may only be touched there.
                    activity?.runOnUiThread { databind() }
                } else activity?.runOnUiThread {
                    Toast.makeText(activity, "Record Not Found", Toast.LENGTH_SHORT).show()
                }
            }
            // The loader is dismissed from the worker thread as soon as the repository call
            // returns, whether or not data came back.
            dialog?.dismiss()
        }
    }

    /**
     * Reached only from the confirmation dialog. Like the fetch, it throws through !! when the
     * school has no id.
     */
    private fun recordRegistrationChecklistStatus() {

        val schoolId = DataManager.schoolInstance.id!!
        val dialog = activity?.showloader()
        thread {
            // Sends every row with its int is_checked value. The screen goes back once the save
            // has succeeded; a failed save shows its error and keeps the checklist open.
            DataFacade(activity).schoolRepository.saveRegistrationChecklist(schoolId,
                regChecklistStatusList) { activity?.runOnUiThread { activity?.onBackPressed() } }
            dialog?.dismiss()
        }
    }

    /**
     * The dialog is not cancelable, so it closes only through its back button, which just
     * dismisses it, or its confirm button, which starts the save.
     */
    private fun showConfirmationDialog(
    ) {
        val layoutInflater: LayoutInflater
        layoutInflater =
            (activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
        val contentView: View =
            layoutInflater.inflate(
                R.layout.fragment_registration_checklist_success, null
            )
        val dialog: Dialog
        // The !! throws if the fragment is no longer attached to an activity.
        dialog = Dialog(activity!!)

        val btnBack: Button = contentView.findViewById(za.org.zalvatro.giraffe.R.id.btnBack)
        val btnConfirm: Button = contentView.findViewById(za.org.zalvatro.giraffe.R.id.btnConfirm)

        btnBack.setOnClickListener {
            dialog.dismiss()
        }

        btnConfirm.setOnClickListener {
            // The save runs on its own thread and goes back from there when it succeeds.
            recordRegistrationChecklistStatus()
            // Closes the dialog right away without waiting for the save to finish.
            dialog.dismiss()
        }

        val layoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window?.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER
        // The window feature has to be requested before setContentView, as Android requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(contentView)
        dialog.setCancelable(false)
        dialog.window?.attributes = layoutParams
        // This overrides the height set through the attributes above, so the dialog ends up full
        // width but only as tall as its content.
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.show()
    }
}
