/*
 * Pairs a question's id and text with its total percentage, as a Parcelable value.
 */
package za.org.zalvatro.data.models

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class AssessmentQuestionSummary(
        var question_id: Int,
        var question_text: String,
        var total_percentage: Int): Parcelable
