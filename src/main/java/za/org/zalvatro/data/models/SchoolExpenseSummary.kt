/*
 * Pairs an actual expense record with a target one, each defaulting to a fresh empty instance, and
 * is Parcelable so it can travel in Android bundles.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SchoolExpenseSummary(
    var actual: SchoolExpenseActual = SchoolExpenseActual(),
    var target: SchoolExpenseTarget = SchoolExpenseTarget()
) : Parcelable {

}
