/*
 * Parcelable snapshot of an assessment session: optional age group and class identifiers, the
 * filtered and assessed learner lists, and the question count.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class LearnerAssessmentProgress(
    var age_group_id: Int? = null,
    var class_id: String? = null,
    var learners_filtered: List<LearnerAssessment> = listOf(),
    var learners_assessed: List<LearnerAssessment> = listOf(),
    var total_questions: Int = 0
): Parcelable
