/*
 * Holds a school's expense lists, which Gson fills from the JSON keys "Salary" and
 * "other_expenses".
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Both lists start empty when the object is built without arguments.
 */
@Parcelize
data class SchoolRevenueExpense(
        @SerializedName("Salary")
        var salary: List<ExpenseSalary> = listOf(),
        @SerializedName("other_expenses")
        val other: List<ExpenseOther> = arrayListOf()
): Parcelable
