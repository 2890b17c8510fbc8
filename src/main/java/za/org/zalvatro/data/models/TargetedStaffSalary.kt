/*
 * Holds a staff name and a target count, both nullable and null by default.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class TargetedStaffSalary(
    var name: String? = null,
    var targets: Int? = null
):Parcelable
