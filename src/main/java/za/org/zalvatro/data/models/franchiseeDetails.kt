/*
 * Holds one franchisee's record as a mutable value object: identity links, government document and
 * police clearance details, contract status, fees and loan repayment figures. Every property has a
 * default, so it can be built empty and filled field by field.
 */
package za.org.zalvatro.data.models

/**
 * All String fields default to null; Int fields default to 0 except id, upfront_fee, user_id and
 * person_id, which default to null.
 */
data class franchiseeDetails(
    var id: Int? = null,
    var zip_code: String? = null,
    var goverment_document_id: Int? = 0,
    var goverment_document_type: String? = null,
    var goverment_document_copy: String? = null,
    var form_11: String? = null,
    var signed_contract_status: String? = null,
    var signed_contract: String? = null,
    var eligible_to_assess_teachers: Int? = 0,
    var is_upfront_fee_paid: Int? = 0,
    var upfront_fee: Int? = null,
    var total_fee: Int? = 0,
    var photo_url: String? = null,
    var user_id: Int? = null,
    var person_id: Int? = null,
    var value_of_loan: Int? = 0,
    var current_salary: Int? = 0,
    var monthly_repayment_amount: Int? = 0,
    var repayment_amount_to_date: Int? = 0,
    var police_clearance_status : Int? = 0,
    var police_clearance_document : String? = null
)
