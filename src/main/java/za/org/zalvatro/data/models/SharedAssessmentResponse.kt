/*
 * Records that an assessment template was shared with a teacher, and by whom and when.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every field defaults to null, so an instance can be built with no arguments.
 */
@Parcelize
data class SharedAssessmentResponse(
    var id: Int? = null,
    var template_id : Int? = null,
    var teacher_id: String? = null,
    var shared_by : String? = null,
    var shared_at : String? = null,

) : Parcelable
