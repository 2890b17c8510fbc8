/*
 * A parcelable per-learner assessment summary, where the attempted and total question counts
 * default to zero.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * created_at starts as an empty string, but unlike learner_name it also accepts null.
 */
@Parcelize
data class LearnerAssessment (var learner_id:String? = null,
                              var learner_name:String = "",
                              var total_attempted:Int = 0,
                              var total_questions:Int = 0,
                              var created_at:String? = ""): Parcelable
