package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * One school-calendar event or holiday. SchoolCalendar keeps lists of these, so it is Parcelable.
 * Callers build it positionally: the add/edit dialogs pass id, event_type_id, null, title, the
 * description box text, null, from, to, 1, 0 for an event or 1 for a holiday, null, null, 1.
 * fromDate and toDate hold "yyyy-MM-dd HH:mm:ss" as stored and sent, and "dd-MMM-yyyy HH:mm" while
 * shown; they stay non-null because the grid parses them directly. The is_* values are 0/1 Int
 * flags; is_editable has no null so that Int.toBoolean() applies.
 */
@Parcelize
data class CalendarEvent(
    var id: Int? = null,
    var event_type_id: Int? = null,
    var event_type: String? = null,
    var event: String? = null,
    var url: String? = null,
    var notes: String? = null,
    var fromDate: String = "",
    var toDate: String = "",
    var is_editable: Int = 1,
    var is_full_day: Int = 0,
    var is_regional: Int? = null,
    var is_national: Int? = null,
    var is_school: Int? = null,
    var event_visibility: Int? = null
) : Parcelable
