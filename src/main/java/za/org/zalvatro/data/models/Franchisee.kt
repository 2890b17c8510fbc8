/*
 * Holds one franchisee record as a mutable data class, grouping identity documents, contract and
 * police clearance statuses, fee and loan amounts, location ids and a nested Person.
 */
package za.org.zalvatro.data.models

/**
 * Every property except province_id has a default, so a caller must pass at least province_id;
 * status and flag fields such as signed_contract_status default to 0 rather than null.
 */
data class Franchisee(

    var id : Int = 0,
    var zip_code: String? = null,
    var government_document_id: String? = null,
    var government_document_type: String? = null,
    var government_document_copy: String? = null,
    var qualification: String? = null,
    var current_salary: Int? = null,
    var form_11: String? = null,
    var signed_contract_status: Int? = 0,
    var signed_contract: String? = null,
    var eligible_to_assess_teachers : Int? = 0,
    var is_upfront_fee_paid: Int? = 0,
    var upfront_fee: Int? = 0,
    var total_fee: Int? = 0,
    var photo_url: String? = null,
    var user_id: Int? = null,
    var person_id: Int? = null,
    var monthly_repayment_amount: Int? = 0,
    var repayment_amount_to_date:String? = null,
    var police_clearance_status: Int? = 0,
    var police_clearance_document: String? = null,
    var person: Person? = null,
    var value_of_loan: Int? = 0,
    var fee_payment_or_loan_repayment_status: Int? = null,
    var qualification_type_id: Int? = null,
    var region_id: String? = null,
    var city_id: Int? = null,
    var province_id: Int
)
