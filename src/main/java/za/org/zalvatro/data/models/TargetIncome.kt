/*
 * Describes one targeted income entry by month, year, category, source, school and age group.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

/**
 * Gson maps incomeType from the JSON key category, and the two ids from snake_case keys.
 */
data class TargetIncome(
    var month: Int? = null,
    var year: Int? = null,
    var amount: Int? = null,
    @SerializedName("category")
    var incomeType: String? = null,
    @SerializedName("school_id")
    var schoolId: Int? = null,
    var source: String? = null,
    @SerializedName(value = "age_group_id")
    var ageGroupId: Int? = null
)
