/*
 * Shows one row for each expense type except the first and last entries of EXPENSE_TYPES, where
 * the user enters a paid date, an amount and, for the "other" row, a description. Every row writes
 * straight into its OtherExpense object in otherExpenseList, so the fragment and the adapter share
 * the same objects. Next opens a confirmation dialog built from the non-zero amounts. Confirming
 * sends them through the school repository on a background thread. The callback result then picks
 * either an offline confirmation or a success dialog that pops the back stack.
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
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.EXPENSE_TYPES
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.OtherExpense
import za.org.zalvatro.data.models.SchoolExpenseSummary

class RecordOtherExpenseFragment : Fragment(), View.OnClickListener {

    /**
     * Shared state for the adapter rows, the confirmation dialog and fetchExpenseOthers; it is
     * rebuilt by databind and replaced with an empty list after a successful record.
     */
    var otherExpenseList : List<OtherExpense>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_record_expenses_other, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs on every view creation, so returning to this screen discards earlier entries and
        // starts with fresh items dated today.
        databind()

        //Assign click listeners
        val btnBack = requireView().findViewById<Button>(R.id.btnBack)
        btnBack.setOnClickListener(this)

        val btnNext = requireView().findViewById<Button>(R.id.btnNext)
        btnNext.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.btnBack ->{
                activity?.onBackPressed()
            }
            R.id.btnNext ->{
                // No validation happens here; the dialog simply lists whatever non-zero amounts
                // the rows have written into otherExpenseList.
                showConfirmDialog()
            }
        }
    }

    /**
     * The adapter is given the same OtherExpense objects as otherExpenseList, and each row's text
     * watchers mutate them in place rather than reporting edits back.
     */
    class RecordOtherExpenseAdapter(
        private val context: Context,
        private val dataList: List<OtherExpense>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val layoutInflater: LayoutInflater

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = layoutInflater.inflate(R.layout.record_expense_step3_row, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item : ViewHolder = holder as ViewHolder
            val data  = dataList.get(position)

            item.tvExpenseType?.text = data.expense_name

            item.txtPaidDate?.text = data.expense_paid_on

            // A null or non-positive amount leaves the field as inflated; this is safe only
            // because each position has its own view type (see getItemViewType), so a holder never
            // carries another row's text.
            if((data.expense_paid ?: 0) > 0){
                item.txtPaidAmt?.setText(data.expense_paid.toSafeString())
            }

            if(data.description.length > 0){
                item.txtDescription?.setText(data.description)
            }

            // The description block appears only on the row whose name equals the "other" string
            // resource; rows hidden in the layout keep their description unset.
            if(data.expense_name == context.getString(R.string.other)){
                item.llDescription?.visibility = View.VISIBLE
            }

            // Assigned after the setText calls, so on a first bind (data still null) the watchers
            // fired by those calls write nothing.
            item.data = data

        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Returning the position makes every row a distinct view type, so RecyclerView never
         * recycles a holder from one row into another; the conditional setText and visibility
         * calls above rely on this.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        inner class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView){

            var data : OtherExpense? = null
            val tvExpenseType : TextView? = itemView.findViewById(R.id.tvExpenseType)

            val txtPaidDate : TextView? = itemView.findViewById<TextView>(R.id.txtPaidDate)
                ?.apply {
                    setOnClickListener {
                        // Opens the picker for this field; the watcher added in init then copies
                        // the field's new text into data.expense_paid_on.
                        datepicker(this, it.context).show()
                    }
                }

            val txtPaidAmt : EditText? = itemView.findViewById<EditText>(R.id.txtPaidAmt)

            val txtDescription : EditText? = itemView.findViewById<EditText>(R.id.txtDescription)

            val llDescription : LinearLayout? = itemView.findViewById(R.id.llDescription)

            init {
                txtPaidDate?.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun afterTextChanged(v: Editable) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        // Copies the whole field text on every change, so data always holds the
                        // latest date string.
                        data?.expense_paid_on = txtPaidDate!!.text.toString()
                    }
                })

                txtPaidAmt?.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun afterTextChanged(v: Editable) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                        // An empty field clears the amount to null; other text is parsed with
                        // toIntOrNull, so "250" gives 250 while "12a" or a value beyond Int range
                        // also gives null.
                        if(txtPaidAmt!!.text.isNotEmpty()) {
                            data?.expense_paid = txtPaidAmt?.text?.toString()?.toIntOrNull()
                        }else{
                            data?.expense_paid = null
                        }
                    }
                })

                txtDescription?.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun afterTextChanged(v: Editable) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        // Keeps data.description equal to the full field text after each
                        // keystroke.
                        data?.description = txtDescription!!.text.toString()
                    }
                })


            }

        }

        init {
            // Created once from the adapter's context and reused for every row inflation.
            layoutInflater = LayoutInflater.from(context)
        }
    }

    /**
     * Build the expense list and bind it to the recycler view
     */
    private fun databind(){

        //Remove first and last item, not including them in list
        val expenseTypes = EXPENSE_TYPES.toMutableList().apply {
            // remove deletes by value, so for [A, B, C, D] the list becomes [B, C]; with a single
            // entry both calls target it and the result is empty.
            remove(EXPENSE_TYPES.first())
            remove(EXPENSE_TYPES.last())
        }

        otherExpenseList = expenseTypes.map { expense ->
            OtherExpense(
                expense_name = expense,
                expense_paid_on = Utils.today()
            )

        }

        val rvList = requireView().findViewById<RecyclerView>(R.id.rvList)
        // activity!! throws if the fragment is detached; the adapter receives the list's own
        // objects, so row edits reach otherExpenseList.
        rvList.adapter  = RecordOtherExpenseAdapter(activity!!, otherExpenseList ?: emptyList())
        // Disabling nested scrolling lets the list scroll together with its parent rather than on
        // its own.
        rvList.isNestedScrollingEnabled = false

    }

    private fun fetchExpenseOthers(){

        val savedData = otherExpenseList

        val intentExpenseSummary : SchoolExpenseSummary? = arguments?.getParcelable("expense_summary")

        savedData?.forEach{

            // A missing summary, breakup or matching name counts as 0, and only the first item
            // with the same expense_name is used.
            val expenseTargetAmount = intentExpenseSummary?.target?.breakup?.other_expenses?.firstOrNull { item ->
                item.expense_name == it.expense_name
            }?.expense_amount ?: 0

            val expenseActualAmount = intentExpenseSummary?.actual?.breakup?.other_expenses?.firstOrNull { item ->
                item.expense_name == it.expense_name
            }?.expense_amount ?: 0

            val expenseAmountDifference = expenseTargetAmount - expenseActualAmount

            // Only a positive remainder is written; for target 500 and actual 300 the amount
            // becomes 200, while target 300 and actual 500 leaves the amount unchanged.
            if (expenseAmountDifference > 0) {
                it.expense_paid = expenseAmountDifference
            }
        }

        // Rebinding makes the rows pick up the new amounts, since the fields are filled only in
        // onBindViewHolder.
        requireView().findViewById<RecyclerView>(R.id.rvList).adapter?.notifyDataSetChanged()

    }

    /**
     * Show a dialog to confirm action
     */

    private fun showConfirmDialog() {

        val dialog = Dialog(activity!!)
        var window: Window? = null
        var lp: WindowManager.LayoutParams? = null

        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.myschool_update_class_4, null)

        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tv_classname: TextView = view.findViewById(R.id.tv_classname)
        val tv_classdetails: TextView = view.findViewById(R.id.tv_classdetails)
        val btnBack: TextView = view.findViewById(R.id.btnBack)
        val btnConfirm: TextView = view.findViewById(R.id.btnConfirm)

        // Drops null and zero amounts; a negative amount typed as "-5" still passes.
        val selectedExpenses = otherExpenseList?.filter {
            (it.expense_paid ?: 0) != 0
        }

        val classes = selectedExpenses?.joinToString("\n") { "${it.expense_name} - R${it.expense_paid}" }

        tvTitle.text = "Please confirm expense record."
        // The !! cannot fail because the filter removed nulls; for Transport 100 and Food 50 this
        // shows both lines and "Total Other Expenses - R150", while an empty selection shows a
        // blank line and R0.
        tv_classname.text = "${classes}\nTotal Other Expenses - R${selectedExpenses?.sumOf { it.expense_paid!! }}"
        tv_classdetails.text = Utils.today()

        btnConfirm.setOnClickListener {
            dialog.dismiss()
            // The dialog closes before recording starts, and an empty selection is still sent as
            // an empty list.
            recordExpense(selectedExpenses ?: emptyList())
        }

        btnBack.setOnClickListener {
            dialog.dismiss()
        }

        // Set up the window properties
        lp = WindowManager.LayoutParams()
        window = dialog?.window
        // Starts from the dialog window's current attributes so only width, height and gravity are
        // overridden.
        lp.copyFrom(window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER

        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setContentView(view)
        dialog?.setCancelable(false)

        dialog?.window?.attributes = lp
        // Runs after the attributes are applied, so the final height is WRAP_CONTENT rather than
        // the MATCH_PARENT set in lp.
        dialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog?.show()

    }

    /**
     * ------------------------------------------------------------
     * Show an expense record submitted message
     * ------------------------------------------------------------
     */

    internal fun showSuccessDialog(data: SchoolExpenseSummary) {

        val dialog = Dialog(activity!!)
        var window: Window? = null
        var lp: WindowManager.LayoutParams? = null

        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.myschool_update_class_5, null)

        val tvMessage = view.findViewById<TextView>(R.id.tv_welldone_message)
        val tvTitle = view.findViewById<TextView>(R.id.tv_welldone)
        val btnClose = view.findViewById<TextView>(R.id.btnClose)

        //Set data to the headers
        tvTitle.text = "Thank You!"
        tvMessage.text = "Your expense record has been submitted."

        //Assign clicklistner on the button
        btnClose.setOnClickListener {
            // The pop is inclusive, so the "Business" entry itself is removed along with
            // everything above it.
            dialog.dismiss()
            //Pop back to the "Business" back stack entry
            activity?.supportFragmentManager?.popBackStack("Business", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }


        lp = WindowManager.LayoutParams()
        window = dialog?.window
        lp.copyFrom(window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER

        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setContentView(view)
        // Not cancelable, so back or outside touches cannot dismiss it and the close button is the
        // only exit.
        dialog?.setCancelable(false)

        dialog?.window?.attributes = lp
        dialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog?.show()


    }

    /**
     * Record the selected other expenses for the current school
     */
    private fun recordExpense(recordedExpense: List<OtherExpense>){

        // Read on the calling thread before the worker starts; either !! throws if no school or id
        // is set.
        val schoolId = DataManager.schoolInstance!!.id!!
        val dialog = activity?.let {
            showloader(it)
        }
        //Run on a background thread
        kotlin.concurrent.thread(true) {

            // thread(true) starts the body at once; activity as Context throws if the fragment has
            // been detached by then.
            DataFacade(activity as Context)
                .schoolRepository
                .recordExpensePlus(
                    schoolId,
                    recordedExpense
                ){
                    // A null result leads to the offline confirmation; any other result is taken
                    // as the recorded summary.
                    if (it == null){
                        activity?.let{ it1 -> showOfflineConfirmation(it1) }
                    }else{
                        // Clearing the list makes a later confirmation show no expenses, while the
                        // adapter keeps its own reference and the rows still show the old values.
                        otherExpenseList = emptyList()
                        activity?.runOnUiThread {
                            showSuccessDialog(it)
                        }
                    }
                }

            //Dismiss the loader once the request returns
            dialog?.dismiss()

        }
    }

}
