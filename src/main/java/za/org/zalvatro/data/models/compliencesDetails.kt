/*
 * Holds a school's compliance record in one mutable object; every property is nullable with a
 * default, so an instance can be made with no arguments and filled in later.
 */
package za.org.zalvatro.data.models

/**
 * Equality, hashCode and copy cover all seventeen properties; dates and yes/no flags are kept as
 * strings.
 */
data class compliencesDetails (
    var id : Int? =0 ,
    var school_id :  Int? =0 ,
    var npo_registration_number :String? =null ,
    var npo_registration_date :String? =""  ,
    var effective_date :String? =null  ,
    var school_capacity :Int? =0  ,
    var expiry_date :String? =null  ,
    var dsd_status :String? =null  ,
    var dsd_grant_approved :String? =null  ,
    var is_dsd_grant_paid :String? =null ,
    var dsd_grant_start_date :String? =null  ,
    var number_of_childrens_registration :Int? =0  ,
    var is_eligible_for_other_subsidy :Int? =0,
    var other_subsidy_start_date :String? =null ,
    var other_subsidy_end_date :String? =null ,
    var grow_franchisee_commencement_date :String? =null  ,
    var amount :Int? =0
)
