/*
 * Pairs an amount due, kept as text, with a list of payment records; both default to empty.
 */
package za.org.zalvatro.data.models

data class LearnerPaymentRecord (
    var amount_due: String = "",
    var payment_records: List<PaymentRecords> = ArrayList()
)
