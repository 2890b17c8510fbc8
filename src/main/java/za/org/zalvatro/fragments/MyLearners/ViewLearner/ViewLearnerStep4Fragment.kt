/*
 * Lets a user record why and when the current learner is leaving the school. The reason screen
 * reads the learner and school from the shared DataManager singletons, and option 6 unlocks a
 * comment box whose text becomes the reason when the checked button matches the "other" string. A
 * full-width confirmation dialog then collects the leaving date and a required checkbox. After
 * that, markLearnerLeft sends the result on a background thread. When the repository's callback
 * fires, the learner instance is reset and a success dialog is shown; its close button dismisses
 * it and calls the activity's back handling.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import java.text.SimpleDateFormat

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.setReadOnly
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Learner

class ViewLearnerStep4Fragment : Fragment(),View.OnClickListener{

    /**
     * Holds the inflated layout so handlers can look views up later; it stays null until
     * onCreateView runs.
     */
    private var root: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.root = inflater.inflate(R.layout.view_learner_step4, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // databind uses view!!, so it must run here, after onCreateView has returned the layout.
        databind()
        view.findViewById<TextView>(R.id.btnNext).setOnClickListener(this)
        // Buttons rd_option1 to rd_option6 are found by resource name; the safe cast and call let
        // a button the layout lacks pass without a listener.
        for (x in 1..6){
            (root?.findViewById(resources.getIdentifier("rd_option"+x,"id",activity?.packageName.toString())) as RadioButton?)?.setOnClickListener(this)
        }
    }

    private fun databind() {
        // The same string serves as the on-screen question and, in displayLeaveConfirmationStep2,
        // as the toast when no reason is given; the learner's full name is formatted into it.
        view!!.findViewById<TextView>(R.id.tv_question).text=getString(R.string.please_select_the_reason_why_nmbobo_yandisikela_is_leaving, DataManager.Factory.learnerInstance.first_name + " "+DataManager.Factory.learnerInstance.last_name)
        // The comment box starts locked until option 6 is clicked.
        view!!.findViewById<EditText>(R.id.txt_comment).setReadOnly(true, 0)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.btnNext ->  displayLeaveConfirmationStep2()
            // Options 1, 2, 3 and 5 relock the comment box and option 6 unlocks it; other clicks
            // leave it as it is.
            R.id.rd_option1 ->  view!!.findViewById<EditText>(R.id.txt_comment).setReadOnly(true, 0)
            R.id.rd_option2 ->  view!!.findViewById<EditText>(R.id.txt_comment).setReadOnly(true, 0)
            R.id.rd_option3 ->  view!!.findViewById<EditText>(R.id.txt_comment).setReadOnly(true, 0)
            R.id.rd_option5 ->  view!!.findViewById<EditText>(R.id.txt_comment).setReadOnly(true, 0)
            R.id.rd_option6 ->  view!!.findViewById<EditText>(R.id.txt_comment).setReadOnly(false, 1)
        }
    }

    private fun displayLeaveConfirmationStep2() {

        // With nothing checked the group returns -1, no view matches, and radio is null.
        val radio: RadioButton? =
            root?.findViewById<View>(
                this.view!!.findViewById<RadioGroup>(R.id.rd_answer).getCheckedRadioButtonId()) as RadioButton?

        val leavingReason: String =
            if (radio != null && radio.text.toString() == getString(R.string.other))
                // When the checked button's text equals the "other" string, the typed comment
                // becomes the reason instead of the button's label.
                view!!.findViewById<EditText>(R.id.txt_comment).text.toString()
            else
                radio?.text?.toString() ?: ""

        // An empty reason, from no selection or from "other" with a blank comment, only shows a
        // toast and keeps the user on this screen.
        when(leavingReason.isEmpty()){
            true ->
                Toast.makeText(activity,getString(R.string.please_select_the_reason_why_nmbobo_yandisikela_is_leaving, DataManager.Factory.learnerInstance.first_name + " "+DataManager.Factory.learnerInstance.last_name ), Toast.LENGTH_SHORT).show()
            false -> showConfirmationDialog(leavingReason)
        }
    }

    private fun showConfirmationDialog(leavingReason: String) {
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.view_learner_step5, null)
        val dialog = Dialog(activity!!)
        val btnBack = layout.findViewById<View>(R.id.btnBack) as TextView
        val btnConfirm = layout.findViewById<View>(R.id.btnConfirm) as TextView
        val chkConfirm = layout.findViewById<View>(R.id.chk_confirm) as CheckBox
        val tvDateOfLeaving = layout.findViewById<View>(R.id.tv_dateofleaving) as TextView
        val tvConfirmation = layout.findViewById<View>(R.id.tv_confirmation) as TextView

        // The dialog opens showing today's date, which the user can change by tapping it.
        tvDateOfLeaving.text = Utils.today()
        tvConfirmation.text = getString(R.string.please_confirm_the_learner_is_leaving_GROW_with_Mayazi_Educare_from, DataManager.Factory.schoolInstance.name)

        btnBack.setOnClickListener {
            dialog.dismiss()
        }

        tvDateOfLeaving.setOnClickListener {
            // The picker's minimum is midnight of the learner's start day. The formatted start
            // date plus " 00:00:00" is parsed in the default time zone, so a start on the 15th
            // blocks days before the 15th. formatSysDate must yield yyyy-MM-dd text, or parse
            // throws.
            val datePickerDialog = tvDateOfLeaving.datepicker(activity!!)
            // Min date shouldn't be less than the day the learner started.
            val minDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .parse(Utils.formatSysDate(DataManager.Factory.learnerInstance?.started_on.toString()) + " 00:00:00")!!.time
            datePickerDialog.datePicker.minDate = minDate
            datePickerDialog.show()
        }

        btnConfirm.setOnClickListener {
            when {
                // Confirmation is refused until the checkbox is ticked, and the dialog stays open.
                !chkConfirm.isChecked ->
                    Toast.makeText(activity, getString(R.string.please_read_and_tick_the_above_checkbox), Toast.LENGTH_SHORT).show()
                else -> {
                    dialog.dismiss()
                    // The date sent is whatever text the date view currently shows.
                    markLearnerLeft(leavingReason, tvDateOfLeaving.text.toString())
                }
            }
        }

        // The parameters copy the dialog window's current attributes, then ask for full width and
        // height, centred.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER

        dialog.apply {
            // requestWindowFeature has to come before setContentView, which is why it is first in
            // this block.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(layout)
            // Back presses and outside taps do nothing, so only the Back or Confirm buttons close
            // it.
            setCancelable(false)
            window?.attributes = lp
            // setLayout runs after the attributes are applied, so the final height is
            // WRAP_CONTENT, not MATCH_PARENT.
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            show()
        }
    }

    private fun markLearnerLeft(leavingReason: String, dateOfLeaving: String) {
        // The IDs are read on the caller's thread before the background thread starts; a null ID
        // throws here.
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val learnerId = DataManager.Factory.learnerInstance.id!!
        // The loader is shown on the calling thread and dismissed from the background thread
        // below.
        val dialog = activity?.showloader()
        thread {
            DataFacade(
                activity!!
            )
                .learnerRepository
                .markLearnerLeft(schoolId, learnerId, leavingReason, dateOfLeaving) {
                    // The shared learner instance is reset before the success dialog is posted to
                    // the UI thread.
                    DataManager.Factory.resetInstance(Learner::class.java)
                    activity?.runOnUiThread {
                        showSuccessDialog()
                    }
                }
            // The loader is dismissed once markLearnerLeft returns, whether or not its callback
            // has fired yet.
            dialog?.dismiss()
        }
    }

    /**
     * Uses the same full-width, non-cancelable window setup as the confirmation dialog.
     */
    fun showSuccessDialog() {
        val dialog = Dialog(activity!!)
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.view_learner_step6, null)

        layout.findViewById<View>(R.id.btnClose)
            .setOnClickListener {
                dialog.dismiss()
                // Closing dismisses the dialog and then hands control to the activity's back
                // handling.
                activity?.onBackPressed()
            }


        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER

        dialog.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(layout)
            setCancelable(false)
            window?.attributes = lp
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            show()
        }

    }
}
