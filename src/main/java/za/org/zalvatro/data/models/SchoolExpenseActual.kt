/*
 * Parcelable total expense with its breakdown, read from the JSON keys expense and breakdown; both
 * default when absent.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
data class SchoolExpenseActual(@SerializedName("expense") var amount: Float = 0f,
                               @SerializedName("breakdown") var breakup: SchoolExpenseBreakup = SchoolExpenseBreakup()): Parcelable
