/*
 * Records one "other" income payment for the current school. When the view is created, it shows
 * any subsidy shortfall from the optional "income_summary" argument and fills in today's date.
 * Next validates the date and amount, then opens a confirmation dialog. Confirming builds a single
 * OtherIncome and sends it from a worker thread through recordIncomePlus. A non-null response
 * opens a success dialog on the UI thread, and closing that dialog pops the back stack through the
 * "Business" entry.
 */
package za.org.zalvatro.fragments.MyBusiness.RecordIncome

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.Fragment
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.PaymentType
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.validateRequired
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.OtherIncome
import za.org.zalvatro.data.models.SchoolIncomeSummary

/**
 * Handles clicks for Back, Next and the received-date label, all routed through onClick.
 */
class RecordOtherIncomeFragment : Fragment(), View.OnClickListener {
    
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.record_other_income, container, false)
    }
    
    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here rather than in onCreateView because databind calls requireView, which throws
        // until the view has been returned.
        databind()
        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvReceivedDate).setOnClickListener(this)
    }
    
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnBack -> activity?.onBackPressed()
            R.id.tvReceivedDate -> {
                val view = requireView().findViewById<TextView>(R.id.tvReceivedDate)
                // activity!! throws if the fragment is detached when the label is tapped.
                datepicker(view, activity!!).show()
            }
            R.id.btnNext -> {
                // Nothing is saved at this step; saving happens only after the confirmation
                // dialog's confirm button is pressed.
                if (formValid()) {
                    showConfirmDialog()
                }
            }
        }
    }
    
    private fun databind() {
        // If the argument is missing, both subsidy values fall back to 0f, the check below is
        // false, and tvAmountDue keeps its layout text.
        val most_due: SchoolIncomeSummary? = arguments?.getParcelable("income_summary")
        val subsidy_due = most_due?.target?.breakup?.subsidy ?: 0f
        val subsidy_actual = most_due?.actual?.breakup?.subsidy ?: 0f
        // Only show an amount due when less subsidy was received than targeted
        if (subsidy_due > subsidy_actual) {
            // Example: a target subsidy of 500f and an actual subsidy of 200f display as "R300.0",
            // because Float text keeps the ".0".
            requireView().findViewById<TextView>(R.id.tvAmountDue).text =
                    'R'.toString() + ((most_due?.target?.breakup?.subsidy
                            ?: 0f) - (most_due?.actual?.breakup?.subsidy ?: 0f))
        }
        // Pre-filling the date means formValid's empty-date check passes unless the field is
        // cleared.
        requireView().findViewById<TextView>(R.id.tvReceivedDate).text =
                Utils.today()
    }
    
    private fun formValid(): Boolean {
        val view = requireView().findViewById<TextView>(R.id.tvReceivedDate)
        // The date is checked first; if it is empty, a toast is shown and false is returned
        // without checking the amount.
        if (view.text.isEmpty()) {
            Toast.makeText(activity, getString(R.string.please_fill_in_the_fields_marked_with_the_star), Toast.LENGTH_SHORT).show()
            return false
        }
        val txtFees = requireView().findViewById<EditText>(R.id.txtReceivedAmt)
        // The result of validating the amount field is the form's final answer.
        return validate(txtFees, getString(R.string.this_field_is_required)) { it.validateRequired() }
    }
    
    private fun showConfirmDialog() {
        val dialog = Dialog(activity!!)
        val inflater =
                activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView: View = inflater.inflate(R.layout.myschool_update_class_4, null)
        
        val tvTitle: TextView =
                dialogView.findViewById(R.id.tvTitle)
        val tv_classname: TextView =
                dialogView.findViewById(R.id.tv_classname)
        val tv_classdetails: TextView =
                dialogView.findViewById(R.id.tv_classdetails)
        val btnBack: TextView =
                dialogView.findViewById(R.id.btnBack)
        val btnConfirm: TextView =
                dialogView.findViewById(R.id.btnConfirm)
        
        tvTitle.text = "Please confirm income record."
        var income =
            requireView().findViewById<EditText>(R.id.txtReceivedAmt)
        // Shows the amount exactly as typed, before recordIncome parses it.
        tv_classname.text="Other - R"+income.text
        var date =
                requireView().findViewById<TextView>(R.id.tvReceivedDate)
    
                tv_classdetails.text =date.text.toString()
        
        // The dialog is closed before saving; recordIncome reads its values from the fragment's
        // own fields, not from this dialog.
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            recordIncome()
        }
        
        btnBack.setOnClickListener {
            dialog.dismiss()
        }
        
        // Starts from the dialog window's current attributes; the setLayout call further down runs
        // last, so the final height is WRAP_CONTENT, not MATCH_PARENT.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(
                dialog.window
                        ?.attributes
        )
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        // Back presses and outside taps cannot close the dialog, so only its buttons can.
        dialog.setCancelable(false)
        dialog.window
                ?.setAttributes(lp)
        dialog.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.show()
    }
    
    /**
     * Called from recordIncome's callback through runOnUiThread, so the dialog is built on the UI
     * thread.
     */
    internal fun showSucessDialog(data: SchoolIncomeSummary) {
        val dialog = Dialog(activity!!)
        val inflater =
                activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView: View = inflater.inflate(R.layout.myschool_update_class_5, null)
        
        val tv_well_done_message: TextView =
                dialogView.findViewById(R.id.tv_welldone_message)
        val tv_well_done: TextView =
                dialogView.findViewById(R.id.tv_welldone)
        val btnClose: TextView =
                dialogView.findViewById(R.id.btnClose)
    
        tv_well_done.text = "Thank You!"
        tv_well_done_message.text = "Your income record has been submitted."
        btnClose.setOnClickListener {
            dialog.dismiss()
            // A flag of 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, which also removes the
            // "Business" entry itself.
            activity?.supportFragmentManager?.popBackStack("Business", 1)
        }
        
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(
                dialog.window
                        ?.attributes
        )
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        dialog.setCancelable(false)
        dialog.window
                ?.setAttributes(lp)
        dialog.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.show()
    }
 
    private fun recordIncome() {
        // The !! throws if the current school has no id.
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val txtReceivedAmt =
                requireView().findViewById<EditText>(R.id.txtReceivedAmt).text.toString()
                        .toInt()
        val radioButton =
                requireView().findViewById<RadioGroup>(R.id.rbPaymentMode)
        val radioButtonId = radioButton.checkedRadioButtonId
        // Reads the label of the checked button in the payment-mode group as the payment mode.
        val radioButtonSub =
                radioButton.findViewById<RadioButton>(radioButtonId).text.toString()
        val description =
                requireView().findViewById<EditText>(R.id.txtDescription).text.toString()

        // recordIncomePlus takes a list, so this single record is wrapped in one.
        val otherIncomeData = mutableListOf<OtherIncome>()
        otherIncomeData.add(
                OtherIncome(PaymentType.OTHER.apply(),
                        txtReceivedAmt,
                        requireView().findViewById<TextView>(R.id.tvReceivedDate).text.toString(),
                        radioButtonSub,
                        description
                )
        )
        
        // The loader appears on the UI thread before the worker starts and is dismissed after
        // recordIncomePlus returns.
        val dialog = activity?.showloader()
        thread {
            DataFacade(activity).schoolRepository.recordIncomePlus(
                schoolId,
                otherIncomeData
            ) { response ->
                if (response == null) {
                    // A null response is treated as the offline case instead of a failure to
                    // report.
                    activity?.showOfflineConfirmation()
                } else {
                    activity?.runOnUiThread {
                        showSucessDialog(
                                response
                        )
                    }
                }
            }
            dialog?.dismiss()
        }
    }
    
}
