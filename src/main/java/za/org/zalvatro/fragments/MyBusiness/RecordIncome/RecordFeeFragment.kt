/*
 * Lists the learners in DataManager.schoolIncomeList so the user can record, for each one, the fee
 * received, the date, a discount and the payment mode, with each row's edits written straight into
 * the shared SchoolIncome objects. Next collects the rows with a nonzero fee, shows a confirmation
 * dialog with their total, and on confirm sends them to the school repository on a worker thread.
 * After a non-null result the shared list is emptied and a success dialog is shown whose Close
 * pops back to the "Business" back-stack entry. A side column of letter buttons scrolls the page
 * to the first learner whose first name starts with that letter.
 */
package za.org.zalvatro.fragments.MyBusiness.RecordIncome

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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.PAYMENT_MODES
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.SchoolIncome
import za.org.zalvatro.data.models.SchoolIncomeSummary

class RecordFeeFragment : Fragment(), View.OnClickListener {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.record_fee, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The letter index and the row list are both built from DataManager.schoolIncomeList as it
        // stands when the view is created.
        displayAlphabetIndex(view)

        databind()

        view.findViewById<View>(R.id.btnNext).setOnClickListener(this)
        view.findViewById<View>(R.id.btnBack).setOnClickListener(this)
    }

    private fun databind() {
        // The adapter gets the shared list itself, so values typed into rows land in the same
        // objects that showConfirmDialog later filters and sends.
        val adapter = RecordIncomeAdapter(activity!!, DataManager.schoolIncomeList)

        val list = requireView().findViewById<RecyclerView>(R.id.rvList)
        list.adapter = adapter
        // Turning off the RecyclerView's own nested scrolling leaves scrolling to the surrounding
        // NestedScrollView, which the letter index scrolls directly.
        list.isNestedScrollingEnabled = false
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnBack -> {
                activity?.onBackPressed()
            }
            R.id.btnNext -> {
                showConfirmDialog()
            }
        }
    }

    private fun showConfirmDialog() {
        var dialog = Dialog(activity!!)
        var dialogWindow: WindowManager.LayoutParams? = null
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.myschool_update_class_4, null)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        val tvClassname = view.findViewById<TextView>(R.id.tv_classname)
        val tvClassdetails = view.findViewById<TextView>(R.id.tv_classdetails)
        val btnBack = view.findViewById<TextView>(R.id.btnBack)
        val btnConfirm = view.findViewById<TextView>(R.id.btnConfirm)

        //get the list of income that has a fee received
        val recordedIncome = DataManager.schoolIncomeList.filter { (it.fee_received ?: 0) != 0 }
        // A null fee_received counts as 0, so rows left blank or set to 0 are dropped; if none
        // remain, a toast is shown and no dialog opens.
        if (recordedIncome.isEmpty()) {
            Toast.makeText(activity, getString(R.string.please_record_fee), Toast.LENGTH_SHORT).show()
            return
        }

        tvTitle.text = "Please confirm income record."
        // The `!!` cannot fail because the filter above removed null fees; for example, rows of
        // 150 and 200 give "School fees - R350".
        tvClassname.text = "School fees - R" + recordedIncome.sumBy { it.fee_received!! }
        tvClassdetails.text = Utils.today()

        // Confirm sends the filtered list captured when the dialog opened, so edits made after
        // that are not included.
        btnConfirm.setOnClickListener {
            dialog?.dismiss();

            //send the form for save
            recordIncome(recordedIncome)
        }
        btnBack.setOnClickListener {
            dialog?.dismiss();
        }


        // The window attributes start from the dialog's defaults and then request full width and
        // height centred, while setLayout below sets the height back to WRAP_CONTENT.
        dialogWindow = WindowManager.LayoutParams()
        dialogWindow.copyFrom(dialog?.getWindow()?.attributes)
        dialogWindow.width = WindowManager.LayoutParams.MATCH_PARENT
        dialogWindow.height = WindowManager.LayoutParams.MATCH_PARENT
        dialogWindow.gravity = Gravity.CENTER
        // Android requires requestWindowFeature to run before setContentView, so these two calls
        // must keep this order.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setContentView(view)
        dialog?.setCancelable(false)
        dialog?.getWindow()?.setAttributes(dialogWindow)
        dialog?.getWindow()?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.show()
    }

    private fun recordIncome(recordedIncome: List<SchoolIncome>) {
        // A school with a non-null id is required; without one, `!!` throws before the loader is
        // shown.
        val schoolId = DataManager.schoolInstance.id!!

        val progressDialog = activity?.showloader()

        // The repository call runs off the main thread, and UI work from its callback is posted
        // back with runOnUiThread.
        thread {
            DataFacade(activity).schoolRepository.recordIncomeFees(schoolId, recordedIncome, callback = { data ->
                if (data == null) {
                    // A null result is treated as offline: the shared list is kept and no success
                    // dialog appears.
                    activity?.showOfflineConfirmation()
                    return@recordIncomeFees
                }

                DataManager.schoolIncomeList = listOf()

                activity?.runOnUiThread { showSuccessDialog(data) }
            });

            // The loader is dismissed from the worker thread once recordIncomeFees returns.
            progressDialog?.let { dialog -> dialog.dismiss() }
        }
    }

    internal fun showSuccessDialog(data: SchoolIncomeSummary) {
        var dialog = Dialog(activity!!)
        var dialogWindow: WindowManager.LayoutParams? = null
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.myschool_update_class_5, null)
        val tvWelldoneMessage = view.findViewById<TextView>(R.id.tv_welldone_message)
        val tvWelldone = view.findViewById<TextView>(R.id.tv_welldone)
        val btnClose = view.findViewById<TextView>(R.id.btnClose)

        tvWelldone.text = "Thank You!"
        tvWelldoneMessage.text = "Your income record has been submitted."

        btnClose.setOnClickListener {
            dialog?.dismiss();
            // The inclusive pop removes every back-stack entry down to and including the one named
            // "Business".
            activity?.supportFragmentManager?.popBackStack("Business", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }


        dialogWindow = WindowManager.LayoutParams()
        dialogWindow.copyFrom(dialog?.getWindow()?.attributes)
        dialogWindow.width = WindowManager.LayoutParams.MATCH_PARENT
        dialogWindow.height = WindowManager.LayoutParams.MATCH_PARENT
        dialogWindow.gravity = Gravity.CENTER
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setContentView(view)
        dialog?.setCancelable(false)
        dialog?.getWindow()?.setAttributes(dialogWindow)
        dialog?.getWindow()?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.show()
    }

    class RecordIncomeAdapter(private val context: Context, private val dataList: List<SchoolIncome>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

        /**
         * Returning the position as the view type gives each position its own type, so a row view
         * is only reused for the same position, and typed values do not show up in other rows.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.record_income_step1_row, parent, false)

            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            val holder = viewHolder as ViewHolder
            val item = dataList[position]
            holder.tvLearnerName?.text = item.learner_first_name + " " + item.learner_last_name

            // An empty string from toSafeString is shown as "R0" instead of just "R".
            holder.tvAmountDue?.run {
                val amt = item.fee_due.toSafeString()
                this.text = "R" + if (amt.isEmpty()) "0" else amt
            }

            holder.txtReceivedDate?.text = item.fee_received_on
            val feeReceived = item.fee_received
            // The received amount is filled in only when it is positive, so 0 or null leaves the
            // field as the layout gives it.
            if (feeReceived != null && feeReceived > 0) {
                holder.txtReceivedAmt?.setText(item.fee_received.toSafeString())
            }

            val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, PAYMENT_MODES)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            holder.spinner?.adapter = adapter

            val modeOfPayment = item.payment_mode?.length
            // A saved payment mode selects its index in PAYMENT_MODES, and passing false asks the
            // spinner not to animate.
            if (modeOfPayment != null && modeOfPayment > 0)
                holder.spinner?.setSelection(PAYMENT_MODES.indexOf(item.payment_mode), false)

            //the discount starts at zero for every row
            item.fee_discount = 0

            // data is set last, so any watchers fired by the setText calls above write to the item
            // bound earlier, which is the same position, or on a first bind to nothing at all.
            holder.data = item
        }

        /**
         * The listeners are attached once per view holder and always write to whichever
         * SchoolIncome data currently points to.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvLearnerName: TextView? = itemView.findViewById(R.id.tv_learner_name)
            val tvAmountDue: TextView? = itemView.findViewById(R.id.tvAmountDue)
            val txtReceivedDate: TextView? = itemView.findViewById(R.id.txtReceivedDate)
            val txtReceivedAmt: EditText? = itemView.findViewById(R.id.txtReceivedAmt)
            val txtDiscount: EditText? = itemView.findViewById(R.id.txtDiscount)
            val spinner: Spinner? = itemView.findViewById(R.id.spinner_payment_mode)

            var data: SchoolIncome? = null


            init {
                txtReceivedDate?.setOnClickListener {
                    // The picker fills the field's text, which fires the watcher below and stores
                    // the date on the item.
                    datepicker(txtReceivedDate, it.context).show()
                }
                txtReceivedDate?.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        data?.fee_received_on = txtReceivedDate?.text.toString()
                    }

                    override fun afterTextChanged(v: Editable) {
                    }
                })

                txtReceivedAmt?.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        val amt = txtReceivedAmt?.text
                        // Non-empty text is parsed with toIntOrNull, so "150" stores 150 while a
                        // non-integer such as "12.5" stores null, the same as an empty field.
                        if (amt.isNullOrEmpty().not() && amt!!.length > 0)
                            data?.fee_received = txtReceivedAmt?.text.toString().toIntOrNull()
                        else
                            data?.fee_received = null
                    }

                    override fun afterTextChanged(v: Editable) {
                    }
                })

                txtDiscount?.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        val discount = txtDiscount?.text
                        if (discount.isNullOrEmpty().not())
                            // An empty discount field stores null, replacing the 0 set during
                            // binding.
                            data?.fee_discount = txtDiscount?.text.toString().toIntOrNull()
                        else
                            data?.fee_discount = null
                    }

                    override fun afterTextChanged(v: Editable) {
                    }
                })

                spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }

                    override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                        // This also runs after programmatic selections, so the item's payment_mode
                        // follows whatever string the spinner shows.
                        val selected = parent?.selectedItem.toString()
                        data?.payment_mode = selected
                    }
                }
            }
        }
    }

    /**
     * Builds one TextView per distinct first letter in list order and appends each one to
     * side_index.
     */
    private fun displayAlphabetIndex(view: View) {
        val list = DataManager.schoolIncomeList
        // The `!!` and substring(0, 1) require every learner_first_name to be non-null and
        // non-empty, or this throws.
        val alphabetIndex = list.map { it.learner_first_name!!.substring(0, 1) }
        // distinct is case-sensitive and keeps first-appearance order; names "anna" and "Ben" give
        // "a" and "B", and "Anna" plus "alex" give two buttons that both read "A".
        val items: List<String> = alphabetIndex.distinct()

        val listAlphabet = view.findViewById<View>(R.id.side_index) as LinearLayout

        items.forEach {
            val tvItem = layoutInflater.inflate(R.layout.side_index_item, null) as TextView
            tvItem.text = it.toUpperCase()
            tvItem.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // indexOf returns the first position with that letter; for Anna, Ben and Alex
                    // the letters are A, B, A, so A goes to row 0 and B to row 1.
                    val indexOf: Int = alphabetIndex.indexOf(it);

                    //get parent view offset
                    var parentOffset: Float = requireView().findViewById<RecyclerView>(R.id.rvList).y

                    // The target is the RecyclerView's y inside its parent plus the y of its child
                    // at that index, which gives the row's offset within the scrolled content.
                    val targetY: Float = parentOffset + requireView().findViewById<RecyclerView>(R.id.rvList).getChildAt(indexOf).y

                    requireView().findViewById<NestedScrollView>(R.id.nestedScroll).smoothScrollTo(0, targetY.toInt());
                }

            })
            listAlphabet.addView(tvItem)
        }
    }
}
