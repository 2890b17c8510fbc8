/*
 * Shows the shared DataManager.schoolExpenseList in a RecyclerView, where each row writes its
 * edits straight into its SchoolExpense object through text watchers. Next opens a confirmation
 * dialog that totals the rows with a paid salary. Confirming sends those rows through DataFacade's
 * recordExpenseSalary on a worker thread with a loader showing. A non-null result clears the
 * shared list and shows a success dialog, whose close button pops the back stack to "Business". A
 * null result shows the offline confirmation instead.
 */
package za.org.zalvatro.fragments.MyBusiness.RecordExpenses

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.SchoolExpense
import za.org.zalvatro.data.models.SchoolExpenseSummary

class RecordSalaryExpenseFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.record_salary, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        databind()

        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(this);
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this);
    }

    private fun databind() {
        // The adapter gets the same list reference as DataManager.schoolExpenseList, so row edits
        // change the objects that showConfirmDialog later filters and sums.
        val recordExpenseAdapter = RecordSalaryExpenseAdapter( activity!!, DataManager.schoolExpenseList )
        requireView().findViewById<RecyclerView>(R.id.rvList).adapter = recordExpenseAdapter

        requireView().findViewById<RecyclerView>(R.id.rvList).isNestedScrollingEnabled = false
    }

    override fun onClick(v: View?) {
        when(v?.id){
            za.org.zalvatro.giraffe.R.id.btnBack -> {
                activity?.onBackPressed()
            }
            za.org.zalvatro.giraffe.R.id.btnNext -> {
                showConfirmDialog()
            }
        }
    }

    private fun showConfirmDialog() {
        val dialog = Dialog(activity!!)
        val dialogLayout = (activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.myschool_update_class_4, null)
        val tvTitle: TextView = dialogLayout.findViewById(za.org.zalvatro.giraffe.R.id.tvTitle)
        val tv_classname: TextView = dialogLayout.findViewById(za.org.zalvatro.giraffe.R.id.tv_classname)
        val tv_classdetails: TextView = dialogLayout.findViewById(R.id.tv_classdetails)
        val btnConfirm: TextView = dialogLayout.findViewById(za.org.zalvatro.giraffe.R.id.btnConfirm)
        val btnBack: TextView = dialogLayout.findViewById(za.org.zalvatro.giraffe.R.id.btnBack)

        // Keeps rows whose salary_paid is set and nonzero, with null counted as 0; e.g. paid
        // values null, 0, 1500.5 and 2000 leave two rows.
        var recordedExpense = DataManager.schoolExpenseList.filter{
            (it.salary_paid ?: 0.0f) != 0.0f
        }

        if (!recordedExpense.isEmpty()) {

            tvTitle.setText("Please confirm expense record.")
            // sumBy truncates each amount to Int before adding, so 1500.5 and 2000 show "Salary -
            // R3500"; the !! cannot fail because the filter dropped null amounts.
            tv_classname.setText("Salary - " + "R" + recordedExpense.sumBy { it.salary_paid!!.toInt() })
            tv_classdetails.setText(Utils.today())

            // Dismisses first because recordExpense opens its own loader dialog.
            btnConfirm.setOnClickListener {
                dialog.dismiss()
                recordExpense(recordedExpense)
            }
            btnBack.setOnClickListener {
                dialog.dismiss()
            }

            // The window starts as full width and height, but setLayout runs after the attributes
            // are assigned, so the height ends up WRAP_CONTENT.
            val window = dialog.window
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(window?.attributes)
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.gravity = Gravity.CENTER

            // Android requires requestWindowFeature before setContentView, so this order must
            // stay.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(dialogLayout)
            // With cancel disabled, only Confirm or Back can close the dialog.
            dialog.setCancelable(false)
            dialog.window?.attributes = layoutParams
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.show()
        } else {
            // Reached when no row has a nonzero paid amount, so nothing is sent.
            Toast.makeText(activity!!, getString(R.string.please_record_salary), Toast.LENGTH_SHORT).show()
        }
    }

    internal fun showSuccessDialog(data: SchoolExpenseSummary){
        val dialog = Dialog(activity!!)
        val dialogLayout = (activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.myschool_update_class_5, null)
        val tvWelldone_message: TextView = dialogLayout.findViewById(R.id.tv_welldone_message)
        val tvWelldone: TextView = dialogLayout.findViewById(R.id.tv_welldone)
        val btnClose: TextView = dialogLayout.findViewById(za.org.zalvatro.giraffe.R.id.btnClose)

        tvWelldone.text = "Thank You!"
        tvWelldone_message.text = "Your expense record has been submitted."

        btnClose.setOnClickListener {
            data.run {
                dialog.dismiss()
                // POP_BACK_STACK_INCLUSIVE also removes the entry named "Business", returning to
                // the state before it was added.
                activity?.supportFragmentManager?.popBackStack("Business", FragmentManager.POP_BACK_STACK_INCLUSIVE )
            }
        }

        val window = dialog.window
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(window?.attributes)
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogLayout)
        dialog.setCancelable(false)
        dialog.window?.attributes = layoutParams
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    private fun recordExpense(recordedExpense: List<SchoolExpense>) {
        // Throws before any loader or thread starts if the school has no id.
        val school_id = DataManager.schoolInstance.id!!
        // The loader is created on the calling UI thread, and the worker thread dismisses it once
        // recordExpenseSalary returns.
        val dialog = activity?.let { showloader(it) }
        thread(start = true) {
            DataFacade(activity).schoolRepository
                    .recordExpenseSalary(school_id, recordedExpense) { dataResult ->
                        dataResult.let { data ->

                            if (data == null) {
                                // returned data is null
                                activity?.let { showOfflineConfirmation(it) }
                                // On a null result the shared list is left as it is, so the
                                // entered amounts and dates stay.
                                return@let
                            }

                            // returned data has value
                            DataManager.schoolExpenseList = emptyList()
                            // Builds the success dialog on the UI thread because this block does
                            // not run there.
                            activity?.runOnUiThread()
                            {
                                showSuccessDialog(data)
                            }
                        }
                    }
            dialog?.dismiss()
        }
    }

    class RecordSalaryExpenseAdapter(private val context: Context, private val dataList: List<SchoolExpense>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = layoutInflater.inflate(R.layout.record_expense_step1_row, parent, false)
            return ViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * Giving each position its own view type means a holder is never reused for another row.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder)
                    .apply{
                        // Row text comes from the expense, and data is linked last so the watchers
                        // write to it.
                        val expense = dataList[position]

                        expense.run {
                            tvStaffName?.setText("${staff_first_name} ${staff_last_name}")
                            // Shows the name of the first staff position whose id matches; with no
                            // match it gets null text.
                            tvStaffLevel?.setText(DataManager.staffPositionList.filter { it.id == staff_position_id }.firstOrNull()?.name)
                            // salary_due is truncated to Int and, if the resulting string is
                            // empty, shown as "R0"; e.g. 4500.75 shows "R4500".
                            tvAmountDue?.setText("R" + (salary_due?.toInt().toSafeString().let{
                                if (it.isEmpty()) "0" else it
                            }))

                            txtPaidDate?.setText(salary_paid_on)

                            // Only a positive paid amount is copied into the field; null or zero
                            // leaves the field's current text.
                            if( (salary_paid ?: 0.0f) > 0.0f ) {

                                // set paid salary, if it has value
                                txtPaidAmt?.setText(salary_paid?.toInt().toSafeString())
                            }
                        }

                        // From here on, the watchers below write this row's edits into this
                        // expense.
                        data = expense
                    }
        }

        // <start> (de)clare views
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * The expense that this holder's watchers update; it stays null until the first bind.
             */
            var data: SchoolExpense? = null
            val tvStaffName: TextView? = itemView.findViewById<TextView>(za.org.zalvatro.giraffe.R.id.tv_staff_name)
            val tvStaffLevel: TextView? = itemView.findViewById<TextView>(R.id.tvStaffLevel)
            val tvAmountDue: TextView? = itemView.findViewById<TextView>(za.org.zalvatro.giraffe.R.id.tvAmountDue)
            val txtPaidDate: TextView? = itemView.findViewById<TextView>(R.id.txtPaidDate)
            val txtPaidAmt: EditText? = itemView.findViewById<EditText>(R.id.txtPaidAmt)

            init {

                // Each tap opens a fresh date picker that is given the date field.
                txtPaidDate?.setOnClickListener{
                    val datePicker = datepicker(txtPaidDate, it.context)
                    datePicker.show()
                }

                txtPaidDate?.addTextChangedListener(object: TextWatcher {
                    override fun afterTextChanged(v: Editable) {
                    }

                    override fun beforeTextChanged(s: CharSequence, start: Int,
                                                   count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int,
                                               before: Int, count: Int) {
                        // Copies the whole field text into salary_paid_on on every change, whether
                        // the change is typed or comes from the picker.
                        data?.salary_paid_on = txtPaidDate?.text.toString()
                    }
                })

                txtPaidAmt?.addTextChangedListener(object: TextWatcher {
                    override fun afterTextChanged(v: Editable) {
                    }

                    override fun beforeTextChanged(s: CharSequence, start: Int,
                                                   count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int,
                                               before: Int, count: Int) {
                        // An empty field stores null, and toFloatOrNull also yields null for text
                        // that is not a number; e.g. "1200" stores 1200.0 and "12a" stores null,
                        // which the confirm filter then skips.
                        if( (txtPaidAmt?.text?.length ?: 0) > 0) {
                            data?.salary_paid = txtPaidAmt?.text.toString().toFloatOrNull()
                        } else {
                            data?.salary_paid = null
                        }
                    }
                })
            }
        }
        // <end> (de)clare views
    }
}
