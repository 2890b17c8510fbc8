/*
 * Holds one learner's record as a mutable data class that Gson fills from JSON. Fields marked
 * @SerializedName read the named key (for example "fee" fills enrolled_fees), and the rest use the
 * property name as the key. Status flags are Ints defaulting to 0 or 1, and nested objects such as
 * city or school sit beside nullable id fields.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor. Keys missing from
 * the JSON keep these defaults: nested objects and ids stay null, and caregivers is an empty list.
 */
data class Learner(
    var id: String? = null,

    var first_name : String = "",
    var middle_name : String = "",
    var last_name : String = "",

    @SerializedName("enroll_date")
    var enrolled_at : String = "",
    @SerializedName("start_date")
    var started_on : String = "",
    @SerializedName("fee")
    var enrolled_fees : Int = 0,

    var is_active : Int = 1,
    var is_temporary : Int = 0,
    var is_confirmed : Int = 0,
    var is_graduated : Int = 0,

    var photo_url : String = "",

    var doctors_name : String = "",
    var doctors_contact_no : String = "",

    var is_special: Int = 0,

    @SerializedName("known_allergies")
    var other_allergies : String = "",

    var special_need_description: String = "",

    var date_of_birth: String = "",
    var country_of_birth: Country? = null,
    var country_of_birth_id: Int? = null,
    @SerializedName("race_type")
    var birth_race: RaceType? = null,
    @SerializedName("race_type_id")
    var birth_race_id: Int? = null,

    var gender: String = "",
    var address: String = "",
    var id_number: String = "",
    var city: City? = null,
    var city_id: Int? = null,
    var province: Province? = null,
    var province_id: Int? = null,
    var zip_code: String = "",

    var created_at: String = "",

    var school: School? = null,
    var school_id: Int? = null,
    @SerializedName("age_group")
    var age_group_info: AgeGroupInfo? = null,
    var age_group_id: Int? = null,
    @SerializedName("class")
    var class_info: ClassInfo? = null,
    var class_id: String? = null,

    var caregivers: MutableList<CareGiver> = mutableListOf(),

    var is_dormant: Int = 0,
    var effective_fee_date: String = ""
)
