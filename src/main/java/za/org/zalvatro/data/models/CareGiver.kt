/*
 * Holds a care giver's contact, address, status and learner relationship details, read and written
 * through Gson.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName
import za.org.zalvatro.common.CareGiverStatusType

/**
 * Every property has a default, so an instance can be built empty; three properties read JSON keys
 * that differ from their names, and status_type starts as ADDITIONAL.
 */
data class CareGiver(
        var id: Int? = null,
        var name: String = "",
        var contact_no: String = "",
        var alternative_number: String = "",
        var email_address: String = "",
        var address: String = "",
        var city: City? = null,
        var city_id: Int? = null,
        var province: Province? = null,
        var province_id: Int? = null,
        var zip_code: String = "",
        var status_type: CareGiverStatusType = CareGiverStatusType.ADDITIONAL,
        @SerializedName("category")
        var status_type_text: String = "",
        @SerializedName("relationship_with_learner")
        var relationship_type: LearnerRelationship? = null,
        @SerializedName("relationship_id")
        var relationship_type_id: Int? = null
)
