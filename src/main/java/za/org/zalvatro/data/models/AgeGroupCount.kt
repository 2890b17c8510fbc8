/*
 * Holds a total learner count and its per-age-group breakdown, which Gson reads from the
 * age_group_breakdown key.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

data class AgeGroupCount (
        var total_learners: Int = 0,
        @SerializedName("age_group_breakdown")
        var total_breakdown: MutableList<AgeGroupCountBreakdown> = mutableListOf()
)
