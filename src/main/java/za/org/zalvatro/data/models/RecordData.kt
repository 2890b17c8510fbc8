/*
 * Holds nullable payment fields plus read-only copies taken at construction.
 */
package za.org.zalvatro.data.models

data class RecordData (
    var fee: Int?,
    val amount_discounted: Int?,
    val amount_paid: Int?,
    val received_on_date: String?
){
    var fee_visible:Boolean? = null
    /**
     * Later writes to fee don't change this copy.
     */
    val lfee = fee

    val ad = amount_discounted
    val ap = amount_paid
    val rd = received_on_date
}
