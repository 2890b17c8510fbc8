/*
 * Shows a learner's fee payment history as one list row per month, combining payments with the fee
 * that applied at the time. When the view is created, payment records load on a background thread.
 * Then, from the UI thread, a second thread loads fee history, builds the month list, fills in
 * fees, marks which rows show a fee, and passes the rows to databind on the UI thread. The four
 * lists are cleared before loading and are filled only by these background steps. The back button
 * and a help dialog are the only click actions.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import kotlin.concurrent.thread

import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.Period
import org.threeten.bp.YearMonth
import org.threeten.bp.format.DateTimeFormatter

import za.org.zalvatro.BuildConfig
import za.org.zalvatro.R
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.LearnerFeeHistoryRecord
import za.org.zalvatro.data.models.PaymentRecords
import za.org.zalvatro.data.models.RecordData
import za.org.zalvatro.holders.PaymentRecordViewHolder

class ViewPaymentRecordFragment : Fragment(), View.OnClickListener {
    /**
     * Payments that have a non-null amount_paid, held in ascending received_on_date order once
     * fetchLearnerPaymentRecord has run.
     */
    var paymentrecords = mutableListOf<PaymentRecords>()
    /**
     * Rows given to the list, in month order: one row per payment in a month, or one zero
     * placeholder for a month with no payments.
     */
    var recordShown = mutableListOf<RecordData>()
    var feeHistoryrecords = mutableListOf<LearnerFeeHistoryRecord>()
    /**
     * One yyyy-MM-dd string per month, filled by populateDates.
     */
    var recordsDates =  mutableListOf<String>()
    override fun onCreateView(
        inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.view_payment_record, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fetchLearnerPaymentRecord()
        // The fetch runs off the UI thread and returns at once, so these buttons respond while
        // data is still loading.
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.header_help).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {

            R.id.btnBack -> {
                activity?.onBackPressed()
            }
            R.id.header_help -> {
                showSuccessDialog()
            }
        }
    }

    internal fun databind() {

        requireView().findViewById<TextView>(R.id.tv_name).setText(DataManager.learnerInstance?.first_name+" "+DataManager.learnerInstance?.last_name+" Fee Payment Record")
        val htmlAsSpanned = Html.fromHtml("Total Outstanding balance: <font color=\"#de0909\">R" + DataManager.learnerPaymentInstance?.amount_due + "</font>")
        requireView().findViewById<TextView>(R.id.tvOutstandingBalance).setText(htmlAsSpanned)
        // INVISIBLE hides the balance for the "lion" flavor but keeps its space in the layout.
        if (BuildConfig.FLAVOR == "lion") requireView().findViewById<TextView>(R.id.tvOutstandingBalance).visibility = View.INVISIBLE
        // With no rows, no adapter is set, and the list keeps whatever it showed before.
        if (recordShown.isNotEmpty()) {
            // Rows are built oldest month first, so reversing puts the newest month at the top.
            // Every row uses the same layout, and clicks do nothing.
            val adapter = object : RecyclerViewAdapter<RecordData>(recordShown.reversed()) {
                override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                    return PaymentRecordViewHolder(view)
                }

                override fun getLayoutId(position: Int, obj: RecordData): Int {
                    return R.layout.view_payment_record_row
                }

                override fun onItemClick(position: Int, view: View, obj: RecordData) {}
            }

            requireView().findViewById<RecyclerView>(R.id.rvResult).adapter = adapter
        }
    }

    // Adds one date per month, from startDate up to the current month
    internal fun populateDates(startDate:String){
        val dateRecords = LocalDate.parse(startDate)
        // Formatting today and parsing it back keeps only the date part of the current time.
        val nowDate = LocalDate.parse(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")))
        val period = Period.between(dateRecords, nowDate)

        // Period counts only whole months, so the current month is included only once its day of
        // month reaches the start's day. For example, a start on the 15th with today being the
        // 10th two months later gives 1 month and some days, so i runs 0..1 and two dates are
        // added, not including the current month.
        for (i in 0 .. (period.years*12)+period.months) {
            println(dateRecords.plusMonths(i.toLong()))
            recordsDates.add(dateRecords.plusMonths(i.toLong()).toString())

        }

    }

    private fun fetchLearnerPaymentRecord() {
        // Both the school and the learner must already be set in DataManager, or !! throws before
        // any loading starts.
        val schoolId = DataManager.schoolInstance?.id!!
        val learnerId = DataManager.learnerInstance?.id!!
        val loader = activity?.showloader()
        // Clearing all four lists first stops a repeat load of this fragment from appending to
        // rows from an earlier load.
        paymentrecords.clear()
        recordShown.clear()
        feeHistoryrecords.clear()
        recordsDates.clear()
        thread {
            val dataFacade = DataFacade(activity)
            // A null response only shows the offline prompt and leaves paymentrecords empty; the
            // fee history below is still fetched.
            dataFacade.learnerRepository.getLearnerPaymentRecords(schoolId, learnerId) { response ->
                if (response == null) activity?.showOfflineConfirmation()
                else {
                    DataManager.learnerPaymentInstance = response
                    for (data in DataManager.learnerPaymentInstance?.payment_records!!){
                        // Records without amount_paid are dropped and never appear as payments.
                        if (data.amount_paid != null){
                            val records = data
                            records.amount_discounted = data.amount_discounted
                            records.amount_paid = data.amount_paid
                            records.received_on_date = data.received_on_date
                            paymentrecords.add(records)
                        }
                    }

                    // Sorting descending and then reversing leaves the payments in ascending date
                    // order; with one payment or none, the reverse changes nothing.
                    if (paymentrecords.size>1) paymentrecords.sortByDescending { it.received_on_date }
                    paymentrecords.reverse()
                }
            }
            // Runs after getLearnerPaymentRecords has returned on this thread, and starts the fee
            // history load whether or not payments were received.
            loader?.dismiss()
            activity?.runOnUiThread {
                fetchLearnerFeeHistory()
            }
        }
    }

    internal fun fetchLearnerFeeHistory() {
        thread {
            val dataFacade = DataFacade(activity)
            // A null response shows the offline prompt and nothing is bound, so the list stays
            // empty.
            dataFacade.learnerRepository.getLearnerFeeHistory(DataManager.learnerInstance?.id!!) { response ->
                if (response == null)  {activity?.showOfflineConfirmation()}
                else {
                    DataManager.learnerFeeHistoryInstance = response
                    for (data in response){
                        val LearnerFeeHistoryRecords = data
                        LearnerFeeHistoryRecords.created_at = data.created_at
                        LearnerFeeHistoryRecords.created_by = data.created_by

                        LearnerFeeHistoryRecords.effective_fee_date = data.effective_fee_date
                        LearnerFeeHistoryRecords.effective_fee = data.effective_fee
                        LearnerFeeHistoryRecords.updated_at = data.updated_at
                        feeHistoryrecords.add(LearnerFeeHistoryRecords)
                    }
                    // With no fee history records no months are listed. The first record's effective
                    // date starts the month list.
                    if (feeHistoryrecords.isNotEmpty()) populateDates(feeHistoryrecords[0].effective_fee_date!!)
                    // For each month, every payment received in the same year and month adds a row
                    // with its own amounts and fee 0. After the last payment is checked, a month
                    // with no match gets one zero row dated with the month's date. With no
                    // payments at all, each month gets one zero row.
                    for (i in recordsDates.indices)  {
                        if (paymentrecords.isNotEmpty()) {
                            var monthMsg = false
                            for (j in paymentrecords.indices) {
                                val dateRecords = LocalDate.parse(paymentrecords[j].received_on_date)
                                if (YearMonth.from(dateRecords) == YearMonth.from(LocalDate.parse(recordsDates[i]))) {
                                    recordShown.add(RecordData(fee = 0, received_on_date = paymentrecords[j].received_on_date,amount_paid = paymentrecords[j].amount_paid, amount_discounted = paymentrecords[j].amount_discounted) )
                                    monthMsg = true
                                }
                                if (j == paymentrecords.size-1){
                                    if (!monthMsg){
                                        recordShown.add(RecordData(fee = 0, amount_discounted = 0, amount_paid = 0, received_on_date = recordsDates[i]))
                                    }
                                }
                            }
                        } else{ recordShown.add(RecordData(fee = 0, amount_discounted = 0, amount_paid = 0, received_on_date = recordsDates[i])) }
                    }
                    // Fee records are taken in list order. A row in a fee's own month is redated
                    // to that fee's effective date, and every row dated on or after that date
                    // takes the fee. Later records overwrite earlier ones, so each row ends with
                    // the fee of the last record, in list order, that starts on or before it. For
                    // example, with a fee of 100 from the 1st of month one and 120 from the 10th
                    // of month three, a month-two row gets 100, and a month-three row is redated
                    // to the 10th and gets 120.
                    for (i in feeHistoryrecords.indices) {
                        for(d in recordShown.indices){
                            var dateRecord = LocalDate.parse(recordShown[d].received_on_date)
                            var dateFee = LocalDate.parse(feeHistoryrecords[i].effective_fee_date)
                            if (YearMonth.from(dateRecord) == YearMonth.from(dateFee)){
                                // The row is replaced by a new RecordData, so any field not passed
                                // here takes the constructor's default.
                                recordShown[d] = RecordData(fee = recordShown[d].fee, amount_discounted = recordShown[d].amount_discounted,amount_paid =  recordShown[d].amount_paid, received_on_date = dateFee.toString())
                                dateRecord = dateFee
                            }
                            if( dateRecord >= dateFee) {
                                recordShown[d].fee = feeHistoryrecords[i].effective_fee
                            }
                        }
                    }

                    // A row shows its fee only when the next row is in a different month, and the
                    // last row always shows it. So within each month only the last row in this
                    // order shows the fee, which becomes the month's top row once the list is
                    // reversed for display.
                    for (i in recordShown.indices) {
                        if (i < recordShown.size - 1) {
                            val d1 = LocalDate.parse(recordShown[i+1].received_on_date)
                            val d2 = LocalDate.parse(recordShown[i].received_on_date)
                            if (d1!=null && d2!= null){
                                recordShown[i].fee_visible = YearMonth.from(d2) != YearMonth.from(d1)
                            }
                        }
                        else{
                            recordShown[i].fee_visible = true
                        }
                    }
                    // The view may have been destroyed during loading, so databind runs only while
                    // the view still exists.
                    activity?.runOnUiThread {
                        if (view != null) databind()

                    }
                }
            }
        }
    }
    private fun showSuccessDialog() {
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout: View = inflater.inflate(R.layout.payment_help_fragment, null)
        val dialog = Dialog(activity!!)
        // The "lion" flavor gets its own help text.
        if( BuildConfig.FLAVOR == "lion")  layout.findViewById<TextView>(R.id.tv_help_message).setText(getString(R.string.payment_outstanding_help_messagefor_lion))
        else layout.findViewById<TextView>(R.id.tv_help_message).setText(getString(R.string.payment_outstanding_help_message))
        val lp = WindowManager.LayoutParams()
        // Copying the dialog window's current attributes keeps its other settings while width,
        // height and gravity are changed.
        lp.copyFrom(dialog.window?.attributes)
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.TOP
        // The title feature must be requested before setContentView adds content, so this call has
        // to come first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        dialog.setCancelable(true)
        dialog.window?.attributes = lp
        dialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()


    }


}
