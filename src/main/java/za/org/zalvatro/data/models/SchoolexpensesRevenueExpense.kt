/*
 * Groups a school's staff salaries and other expenses into one Parcelable object, with each kind
 * split into actual and targeted lists.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Each list starts as a new empty mutable list, so entries can be added without a null check.
 */
@Parcelize
data class SchoolexpensesRevenueExpense(
    var actual_staff_salary: MutableList<ActualStaffSalary> = mutableListOf(),  // List of staff salaries
    var targeted_staff_salary: MutableList<TargetedStaffSalary> = mutableListOf(),
    var actual_other_expenses: MutableList<ActualOtherExpense> = mutableListOf(),  // List of other expenses
    var targeted_other_expenses: MutableList<TargetedOtherExpense> = mutableListOf()
) : Parcelable
