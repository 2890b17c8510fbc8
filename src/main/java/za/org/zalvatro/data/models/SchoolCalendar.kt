/*
 * Groups terms, events and holidays as editable lists in one Parcelable object.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SchoolCalendar(
    var terms: MutableList<CalendarTerm> = mutableListOf(),
    var events: MutableList<CalendarEvent> = mutableListOf(),
    var holidays: MutableList<CalendarEvent> = mutableListOf()
) : Parcelable
