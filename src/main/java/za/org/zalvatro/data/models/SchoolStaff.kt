/*
 * Parcelable staff name record whose parceling code @Parcelize generates from the constructor.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class SchoolStaff(
    var id: Int,
    var first_name:String,
    var last_name: String
) : Parcelable
