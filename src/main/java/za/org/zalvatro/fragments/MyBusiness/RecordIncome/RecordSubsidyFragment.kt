/*
 * Records a subsidy payment received by the current school. On creation it shows the subsidy still
 * owed, taken from the "income_summary" argument, and fills today's date. Pressing Next validates
 * the form and opens a confirmation dialog. Confirming sends one OtherIncome to the school
 * repository on a worker thread. On a result it shows a thank-you dialog whose Close button pops
 * the back stack to the "Business" entry. A null result shows the offline confirmation instead.
 */
package za.org.zalvatro.fragments.MyBusiness.RecordIncome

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
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.PaymentType
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.common.validateRequired
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.OtherIncome
import za.org.zalvatro.data.models.SchoolIncomeSummary

class RecordSubsidyFragment : Fragment(), View.OnClickListener {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.record_subsidy, container, false)
    }

    /**
     * databind runs first because it reads views that only exist once onCreateView has inflated
     * the layout; the click listeners are attached afterwards.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        databind()
        view.findViewById<Button>(R.id.btnNext).setOnClickListener(this)
        view.findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tvReceivedDate).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()
            za.org.zalvatro.giraffe.R.id.btnNext -> if (formValid()) {
                showConfirmDialog()
            }
            // The date label doubles as a button: tapping it opens a date picker that is handed
            // this TextView, so the chosen date is shown where formValid and recordIncome later
            // read it.
            za.org.zalvatro.giraffe.R.id.tvReceivedDate -> {
                val txtView = requireView().findViewById<TextView>(R.id.tvReceivedDate)
                datepicker(txtView, requireActivity()).show()
            }
        }
    }

    private fun databind() {
        // A missing argument or missing nested fields fall back to 0, so with no summary both
        // values are 0 and the amount-due label keeps its layout text.
        val incomeSummary = arguments?.getParcelable<SchoolIncomeSummary>("income_summary")
        val targetSubsidy = incomeSummary?.target?.breakup?.subsidy ?: 0f
        val actual = incomeSummary?.actual?.breakup?.subsidy ?: 0f
        // The due amount is shown only while the target exceeds what was received. For example,
        // target 5000f and actual 3000f give "R2000.0", since the Float difference keeps its
        // decimal.
        if (targetSubsidy > actual) {
            val amtDue = requireView().findViewById<TextView>(R.id.tvAmountDue)
            amtDue.text = "R${(incomeSummary?.target?.breakup?.subsidy?:0f) - (incomeSummary?.actual?.breakup?.subsidy?:0f)}"
        }
        // The received date defaults to today, so formValid passes the date check unless that text
        // is cleared.
        requireView().findViewById<TextView>(R.id.tvReceivedDate).text = Utils.today()

    }

    private fun formValid(): Boolean {

        val tvReceivedDate = requireView().findViewById<TextView>(R.id.tvReceivedDate)
        // The date is checked before the amount, so a blank date shows only the toast and the
        // amount field is not validated on that press.
        if(tvReceivedDate.text.isEmpty()){
            Toast.makeText(activity, getString(R.string.please_fill_in_the_fields_marked_with_the_star), Toast.LENGTH_SHORT).show()
            return false
        }

        // The form's validity is the result of the required check on the amount text; that check
        // runs with "this field is required" as the message to show.
        val receivedAmtError = requireView().findViewById<EditText>(R.id.txtReceivedAmt).validate(
                message = getString(R.string.this_field_is_required)){ it.validateRequired() }

        return receivedAmtError
    }

    private fun showConfirmDialog(){
        val dialog = Dialog(requireActivity())
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView: View = inflater.inflate(R.layout.myschool_update_class_4, null)
        val tvTitle: TextView = dialogView.findViewById<View>(za.org.zalvatro.giraffe.R.id.tvTitle) as TextView
        val tvClassName: TextView = dialogView.findViewById<View>(za.org.zalvatro.giraffe.R.id.tv_classname) as TextView
        val tvClassDetails: TextView = dialogView.findViewById<View>(R.id.tv_classdetails) as TextView
        val btnCancel: TextView = dialogView.findViewById<View>(za.org.zalvatro.giraffe.R.id.btnBack) as TextView
        val btnConfirm: TextView = dialogView.findViewById<View>(za.org.zalvatro.giraffe.R.id.btnConfirm) as TextView
        tvTitle.text = "Please confirm income record."
        // The summary line joins the checked income-source option, the word Subsidy and the raw
        // amount text, e.g. an amount of 1500 reads "<option> Subsidy - R1500".
        tvClassName.text = "${requireView().findViewById<RadioGroup>(R.id.rbIncomeSource).findViewById<RadioButton>(requireView().findViewById<RadioGroup>(R.id.rbIncomeSource).checkedRadioButtonId).text} Subsidy - R${requireView().findViewById<EditText>(R.id.txtReceivedAmt).text}"
        val txtView = requireView().findViewById<TextView>(R.id.tvReceivedDate)
        tvClassDetails.text = txtView.text.toString()

        // The dialog is dismissed before recording, so the progress loader from recordIncome is
        // not hidden behind it.
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            recordIncome()
        }

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        // set layout parameters for dialog
        val lp = WindowManager.LayoutParams()
        // The dialog's current window attributes are copied so that only the size and gravity set
        // below change.
        lp.copyFrom(dialog.window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER

        // request window feature for dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)      // set view for dialog
        // With cancel disabled, back presses and outside taps do nothing; only the two buttons
        // close the dialog.
        dialog.setCancelable(false)            // set cancelable false for dialog


        dialog.window?.setAttributes(lp)
        // setLayout runs after setAttributes, so the final height is WRAP_CONTENT rather than the
        // MATCH_PARENT set in lp.
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    /**
     * Called on the UI thread from recordIncome's success path.
     */
    fun showSucessDialog(data: SchoolIncomeSummary?){
        val dialog = Dialog(requireActivity())
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView: View = inflater.inflate(R.layout.myschool_update_class_5, null)
        val tvMessage: TextView = dialogView.findViewById<View>(R.id.tv_welldone_message) as TextView
        val tvWelldone: TextView = dialogView.findViewById<View>(R.id.tv_welldone) as TextView
        val btnClose: TextView = dialogView.findViewById<View>(za.org.zalvatro.giraffe.R.id.btnClose) as TextView

        tvWelldone.text = "Thank You!"
        tvMessage.text = "Your income record has been submitted."

        btnClose.setOnClickListener {
            dialog.dismiss()
            // POP_BACK_STACK_INCLUSIVE removes the "Business" entry as well as everything above
            // it.
            activity?.supportFragmentManager?.popBackStack("Business", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // set layout parameters for dialog
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER

        // request window feature for dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)      // set view for dialog
        dialog.setCancelable(false)            // set cancelable false for dialog


        dialog.window?.setAttributes(lp)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    private fun recordIncome(){
        // The current school must already have an id; the !! throws if it is null.
        val schoolId = DataManager.schoolInstance.id!!
        // The amount must be a whole-number string: formValid only checks that it is present, and
        // toInt throws on text like "12.5".
        val received = requireView().findViewById<EditText>(R.id.txtReceivedAmt).text.toString().toInt()
        val incomeSource = requireView().findViewById<RadioGroup>(R.id.rbIncomeSource).findViewById<RadioButton>(requireView().findViewById<RadioGroup>(R.id.rbIncomeSource).checkedRadioButtonId).text.toString()
        val date =  requireView().findViewById<TextView>(R.id.tvReceivedDate).text.toString()

        // recordIncomePlus takes a list, so the single subsidy entry is wrapped in one.
        val incomes = mutableListOf<OtherIncome>()
        incomes.add(
                OtherIncome(PaymentType.SUBSIDY.apply(), received, date, incomeSource)
        )
        // The loader is shown on the UI thread before the worker thread starts.
        val progress = this.activity?.showloader()
        thread(start = true) {
            DataFacade(activity).schoolRepository.recordIncomePlus(schoolId, incomes){
                // A null result is treated as no connection and is handed to
                // showOfflineConfirmation.
                if(it == null){
                    activity?.showOfflineConfirmation()
                }else{
                    // The dialog touches views, so it is posted to the UI thread from the worker.
                    activity?.runOnUiThread {
                        showSucessDialog(it)
                    }
                }
            }
            // The loader is dismissed on the worker thread once recordIncomePlus returns.
            progress?.dismiss()
        }
        }


}
