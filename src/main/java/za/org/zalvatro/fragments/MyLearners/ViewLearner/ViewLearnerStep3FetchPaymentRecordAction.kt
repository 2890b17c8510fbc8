/*
 * Loads a learner's payment records through the learner repository and applies them to a
 * ViewLearnerStep3Fragment. A null result prompts the offline confirmation on the activity.
 * Otherwise the result replaces the shared DataManager payment instance, and the fragment's
 * paymentrecords list is rebuilt from it. The status label is then set on the UI thread, and the
 * progress dialog is dismissed once getLearnerPaymentRecords returns.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.app.Dialog
import android.content.Context
import android.widget.TextView

import za.org.zalvatro.R
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.LearnerPaymentRecord

internal class ViewLearnerStep3FetchPaymentRecordAction(
    private val fragment: ViewLearnerStep3Fragment,
    private val schoolId: Int,
    private val learnerId: String,
    private val progressDialog: Dialog?
) : () -> Unit {
    override fun invoke() {
        DataFacade(fragment.activity as Context)
            .learnerRepository
            .getLearnerPaymentRecords(
                schoolId,
                learnerId
            ) { learnerpaymentrecords: LearnerPaymentRecord? ->

                if(learnerpaymentrecords == null ){
                    fragment.activity?.let {
                        it.showOfflineConfirmation()
                    }
                }else {
                    // Clearing first keeps a repeated fetch from appending duplicates to the
                    // fragment's list.
                    fragment.paymentrecords.clear()
                DataManager.Factory.learnerPaymentInstance = learnerpaymentrecords
                for (records in DataManager.Factory.learnerPaymentInstance.payment_records) {
                    // Only records with a non-null amount_paid reach the fragment; the others are
                    // dropped.
                    if (records.amount_paid != null) {
                        records.amount_discounted = records.amount_discounted
                        records.amount_paid = records.amount_paid
                        records.fee = records.fee
                        records.received_on_date = records.received_on_date
                        fragment.paymentrecords.add(records)
                    }
                }
                // The update is posted to the UI thread because the callback may not run on it.
                // Any amount_due whose toInt() is above zero shows "In Arrears"; zero or below
                // shows "Paid Up".
                fragment.activity?.runOnUiThread {
                    fragment.view?.findViewById<TextView?>(R.id.total_payment)?.text =
                        if (DataManager.Factory.learnerPaymentInstance.amount_due.toInt() > 0)
                            "In Arrears" else "Paid Up"
                }
            }
        }
        progressDialog?.dismiss()
    }
}
