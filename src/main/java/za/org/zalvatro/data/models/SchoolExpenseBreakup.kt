/*
 * Parcelable split into an optional staff salary and a mutable list of other expenses, initially
 * empty.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class SchoolExpenseBreakup(var staff_salary: Int? = null,
                                var other_expenses:  MutableList<ExpenseBreakup> = mutableListOf()): Parcelable
