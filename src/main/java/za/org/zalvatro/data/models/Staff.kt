/*
 * Holds one staff record as Gson maps it from JSON, covering personal details, position,
 * qualification, employment and salary, next of kin, school, and document and status fields. Most
 * links appear twice, as a nested object and its numeric id, for example country_of_birth with
 * country_of_birth_id. @SerializedName binds properties to JSON keys that differ from their names.
 * So the JSON key "position" fills role_type, and the plain keys "street_address", "city",
 * "province" and "zipcode" fill the kin_ address fields.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor; when Gson
 * builds through it, keys absent from the JSON keep these defaults. The defaults are empty
 * strings, null objects and ids, is_active 1, is_confirmed and is_temporary 0, and several status
 * and id fields 0. The generated equals and hashCode compare all properties, so two records with
 * the same id but any other field different are unequal.
 */
data class Staff(

        var id:String? = null,


        var first_name:String = "",

        var middle_name:String = "",

        var last_name:String= "",

        var contact_no:String= "",

        var date_of_birth: String = "",

        var country_of_birth:Country? = null,

        var country_of_birth_id:Int? = null,



        @SerializedName("race_type")
        var birth_race:RaceType? = null,

        @SerializedName("race_type_id")
        var birth_race_id:Int? = null,

        var id_number:String= "",

        var gender: String = "",

        @SerializedName("position_id")
        var role_type_id:Int? = null,

        @SerializedName("position")
        var role_type:StaffPosition? = null,

        var qualification_type_id:Int? = null,

        var qualification_type:QualificationType? = null,

        @SerializedName("employee_type_id")
        var employment_type_id:Int? = null,

        @SerializedName("employment_type")
        var employment_type:EmployeeType? = null,


        var contracted_salary:Int= 0,

        @SerializedName("email")
        var email_address:String = "",

        var is_active:Int = 1,

        var is_confirmed:Int = 0,

        var is_temporary:Int = 0,

        @SerializedName("kin_relationship_id")
        var kin_relationship_type_id:Int? = 0,

        @SerializedName("relationships_with_staff")
        var kin_relationship_type:StaffRelationship? = null,

        var kin_name:String= "",

        @SerializedName("kin_email")
        var kin_email_address:String= "",

        var kin_contact_no:String= "",

        @SerializedName("street_address")
        var kin_address:String = "",

        @SerializedName("city")
        var kin_city:City? = null,

        @SerializedName("city_id")
        var kin_city_id:Int? = null,

        @SerializedName("province")
        var kin_province:Province? = null,

        @SerializedName("province_id")
        var kin_province_id:Int? = null,

        @SerializedName("zipcode")
        var kin_zip_code:String? = null,


        @SerializedName("start_date")
        var started_on: String = "",

        @SerializedName("salary_effective_date")
        var salary_effective_date: String = "",

        var school: School? = null,

        var school_id:Int? = null,


        var photo_url: String = "",

        var police_clearance_status:Int? = 0,

        var signed_contract_status:Int? = 0,

        var goverment_document_id:Int? = 0,

        var police_clearance_document:String? = null,

        var signed_contract:String? = null,

        var alternative_number:String? = null,

        var form_11:String? = null,

        var qualification_document:String? = null,

        var mentoring_status:String? = null,

        var training_status:String? = null


)
