/*
 * Holds actual and target salary for a staff position; the amounts default to zero and the
 * position to null.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class ActualStaffSalary(
    var position: String? = null,
    var actual_salary: Int? = 0,
    var targets_salary: Int? = 0
) : Parcelable
