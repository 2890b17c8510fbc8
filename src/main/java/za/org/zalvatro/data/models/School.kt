/*
 * Holds one school's record as decoded by Gson from JSON. Most keys match their snake_case
 * property names, and a few nested objects are renamed through @SerializedName. Every constructor
 * parameter has a default, so Kotlin also generates a no-argument constructor, which Gson can use
 * to keep these defaults for keys the JSON leaves out.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

/**
 * The JSON keys "complience", "franchisee", "salary", "schoolfees", "address" and
 * "learner_by_gender" map to differently named properties, and "address" is read as a plain
 * string. Several list properties default to an empty list, so an absent key gives an empty list,
 * yet their nullable types still let an explicit null through.
 */
data class School(var id: Int? = null
                  , var name: String = ""
                  , var capacity: Int? = 0
                  , var learner_capacity: Int? = null
                  , var break_even_fee: Int? = 0
                  , var franchisee_id: Int? = 0
                  , var grow_id: String? = null
                  , var logo: String? = null
                  , var school_commencement_date: String? = null
                  , var form_11: String? = null
                  , var hr_email: String? = null
                  , var hr_staff_code: String? = null
                  , var ecd_start_date: String? = null
                  , var ecd_code: String? = null
                  , var contract: String? = null
                  , var contract_start_date: String? = null
                  , var contract_end_date: String? = null
                  , var operating_days: String? = null
                  , var opening_hours_monday_to_friday: String? = null
                  , var closing_hours_monday_to_thursday: String? = null
                  , var closing_hours_friday: String? = null
                  , var business_mentor_name: String? = null
                  , var business_mentor_phone_number: String? = null

                  , var business_mentor_email: String? = null
                  , var education_mentor_name: String? = null
                  , var education_mentor_phone_number: String? = null
                  , var education_mentor_email: String? = null
                  , var hourly_late_or_early_fee: Int? = null
                  , var total_salary: Int? = 0
                  , var school_status: String? = null
                  , var region_id: Int? = 0
                  , var address_id: Int? = 0
                  , var number_of_classrooms: String? = null
                  , @SerializedName("complience") var schollcompliences: compliencesDetails?=null
                  , @SerializedName("franchisee") var franchiseeDetails: franchiseeDetails?=null
                  , @SerializedName("salary") var SchoolSalary:List<SchoolSalaryDetails>? =  ArrayList()
                  , @SerializedName("schoolfees") var schoolFees: List<schoolfeesDetails>? =  ArrayList()
                  , @SerializedName("address") var schoolAddress: String?=null
                  , @SerializedName("learner_by_gender") var learnerBYGender:List<Learner_By_Gender>?= ArrayList()
                  , var staff_positions: List<PrincipalDetails> = emptyList()
                  , var city_id: Int? = 0
) {
    // Anything that renders the object through toString, such as a list adapter, shows only the
    // school name. A school whose name was never set shows an empty string.
    override fun toString(): String {
        return this.name
    }
}
