/*
 * Records one loan expense for the current school, starting from the expense type and optional
 * amount passed in the fragment arguments. The form opens with today's date, and the date can be
 * changed through a date picker. Next validates the form and opens a confirmation dialog.
 * Confirming calls recordExpense, which sends a one-item OtherExpense list to the school
 * repository on a background thread. A null result leads to showOfflineConfirmation, while a
 * summary result opens a success dialog whose close button pops the back stack through the
 * "Business" entry.
 */
package za.org.zalvatro.fragments.MyBusiness.RecordExpenses

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.common.validateRequired
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.OtherExpense
import za.org.zalvatro.data.models.SchoolExpenseSummary

/**
 * Implements View.OnClickListener itself, so the date field and both buttons share one onClick
 * handler.
 */
class RecordLoanExpenseFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_record_expenses_loan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Binding runs before the listeners are set, so the date field already shows today's date
        // when it first becomes clickable.
        databind()

        requireView().findViewById<View>(R.id.tvReceivedDate).setOnClickListener(this)
        requireView().findViewById<View>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<View>(R.id.btnNext).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Views are dispatched by id; a null view or any other id does nothing.
        when (v?.id) {
            R.id.btnNext -> {
                if (formValid()) {
                    showConfirmDialog()
                }
            }
            R.id.btnBack -> activity?.onBackPressed()
            R.id.tvReceivedDate -> {
                val tvRecievedDate = requireView().findViewById<TextView>(R.id.tvReceivedDate)
                // activity!! throws if the fragment is no longer attached; the picker writes the
                // chosen date back into the same TextView.
                val datepicker = datepicker(tvRecievedDate, activity!!)
                datepicker.show()
            }
        }
    }

    /**
     * Fills the title and amount from the arguments and sets the date to Utils.today().
     */
    private fun databind() {
        requireView().findViewById<TextView>(R.id.tvTitle).text = arguments?.getString("expenseType")

        requireView().findViewById<TextView>(R.id.tvReceivedDate).text = Utils.today()

        // getInt returns 0 when "expenseAmount" is absent, and missing arguments also fall back to
        // 0, so the amount field stays empty unless a positive amount such as 250 is passed, which
        // shows as "250".
        if ((arguments?.getInt("expenseAmount") ?: 0) > 0)
            requireView().findViewById<EditText>(R.id.txtReceivedAmt).setText(arguments?.getInt("expenseAmount")?.toString())
    }

    private fun formValid(): Boolean {

        // The date text starts as today but is checked again in case it was emptied.
        if (requireView().findViewById<TextView>(R.id.tvReceivedDate).text.toString().isEmpty()) {
            Toast.makeText(
                activity,
                getString(R.string.specify_received_date),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        // Returns whatever validate reports for the amount field against validateRequired, showing
        // the required-field message on failure.
        return validate(
            requireView().findViewById(R.id.txtReceivedAmt),
            getString(R.string.this_field_is_required),
            { it.validateRequired() }
        )
    }

    /**
     * For a "Loan" type and an amount of 500, the summary line reads "Loan - R500", with the
     * chosen date beneath it.
     */
    private fun showConfirmDialog() {
        val dialog = Dialog(activity!!)
        val onClickListener = View.OnClickListener { dialog.dismiss() }
        val lInflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = lInflater.inflate(
            R.layout.myschool_update_class_4,
            null
        )
        val title = v.findViewById<TextView>(R.id.tvTitle) as TextView
        val tv_classname = v.findViewById<TextView>(R.id.tv_classname) as TextView
        val tv_classdetails = v.findViewById<TextView>(R.id.tv_classdetails) as TextView
        val btn_back = v.findViewById<TextView>(R.id.btnBack) as TextView
        val btn_confrim = v.findViewById<TextView>(R.id.btnConfirm) as TextView

        title.text = "Please confirm expense record."
        tv_classname.text = "${arguments?.getString("expenseType")} - R${requireView().findViewById<EditText>(R.id.txtReceivedAmt).text}"
        tv_classdetails.text = requireView().findViewById<TextView>(R.id.tvReceivedDate).text.toString()
        // The dialog is dismissed before recordExpense starts, so the confirm tap cannot repeat
        // while the loader shows.
        btn_confrim.setOnClickListener { dialog.dismiss()
            recordExpense()
        }
        btn_back.setOnClickListener(onClickListener)

        val param = WindowManager.LayoutParams()
        val window = dialog.window
        // Copies the dialog's current window attributes so that only size and gravity are
        // overridden.
        param.copyFrom(window?.attributes)
        param.width = MATCH_PARENT
        param.height = MATCH_PARENT
        param.gravity = Gravity.CENTER
        // requestWindowFeature must be called before setContentView, otherwise Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(v)
        // Because the dialog is not cancelable, only its back and confirm buttons can close it.
        dialog.setCancelable(false)

        dialog.window?.attributes = param

        // Calling setLayout after the attributes are set leaves the width matching the parent and
        // the height wrapping the content.
        dialog.window?.setLayout(MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        dialog.show()
    }

    /**
     * Runs on the UI thread through runOnUiThread in recordExpense and follows the same window
     * setup as the confirmation dialog.
     */
    fun showSucessDialog(data : SchoolExpenseSummary) {
        val dialog = Dialog(activity!!)
        val lInflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = lInflater.inflate(
            R.layout.myschool_update_class_5,
            null
        )
        val tv_welldone_message = v.findViewById<TextView>(R.id.tv_welldone_message) as TextView
        val tv_welldone = v.findViewById<TextView>(R.id.tv_welldone) as TextView
        val main_btn_close = v.findViewById<TextView>(R.id.btnClose) as TextView

        tv_welldone.text = "Thank You!"
        tv_welldone_message.text = "Your expense record has been submitted."

        main_btn_close.setOnClickListener {
            dialog.dismiss()

            // POP_BACK_STACK_INCLUSIVE removes the "Business" entry as well as every entry above
            // it.
            activity?.supportFragmentManager?.popBackStack("Business", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }

        val param = WindowManager.LayoutParams()
        val window = dialog.window
        param.copyFrom(window?.attributes)
        param.width = MATCH_PARENT
        param.height = MATCH_PARENT
        param.gravity = Gravity.CENTER
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(v)
        dialog.setCancelable(false)

        dialog.window?.attributes = param

        dialog.window?.setLayout(MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        dialog.show()
    }

    private fun recordExpense() {
        // The !! operator throws if the current school has no id.
        val schoolId = DataManager.schoolInstance.id!!
        val expType = arguments?.getString("expenseType")!!
        // The amount is parsed with toInt, so the text must be a whole number; text such as
        // "12.50" throws.
        val receivedAmt = requireView().findViewById<EditText>(R.id.txtReceivedAmt).text.toString().toInt()
        val dateSpent = requireView().findViewById<TextView>(R.id.tvReceivedDate).text.toString()

        val expenses = mutableListOf<OtherExpense>()
        expenses.add(OtherExpense(expType, receivedAmt, dateSpent))

        // The loader is shown only while the fragment is attached; otherwise dialog stays null.
        val dialog = if (activity != null)
            showloader(activity!!)
        else
            null

        // The repository call runs off the main thread.
        thread(start = true){
            val repository = DataFacade(activity).schoolRepository
            repository.recordExpensePlus(schoolId, expenses) {
                // A null result is passed to showOfflineConfirmation; a non-null summary opens the
                // success dialog.
                if (it == null) {
                    if (activity != null) {
                        showOfflineConfirmation(activity!!)
                    }
                }
                else {
                    activity?.runOnUiThread {
                        showSucessDialog(it)
                    }
                }
            }

            // Dismisses the loader from this background thread once recordExpensePlus has
            // returned.
            dialog?.dismiss()
        }
    }
}
