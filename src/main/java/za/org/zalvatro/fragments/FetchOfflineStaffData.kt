/*
 * Counts staff records awaiting sync for the current school and appends staff, attendance and
 * assessment datasets to the fragment. Their labels read like "2 pending offline data", or "No
 * pending offline data" at zero. It then posts ShowStaffSyncDialog via the activity and dismisses
 * the progress dialog.
 */
package za.org.zalvatro.fragments

import android.app.Dialog
import android.content.SharedPreferences

import za.org.zalvatro.common.OfflineSync
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.repositories.OfflineRepository.StaffData

internal class FetchOfflineStaffData(val fragment: ManualSyncFragment,
                                      val prefs: SharedPreferences?, private val progressDialog: Dialog?): () -> Unit {

    override fun invoke() {
        val schoolId = DataManager.schoolInstance.id!!
        val data = StaffData(fragment.activity)

        // Registered and edited staff are added together into one count.
        val users = data.getRegisteredStaffs(schoolId).size + data.getEditedStaffs(schoolId).size
        this.fragment.datasets.add(OfflineDataset(OfflineSync.STAFFS, "${if (users > 0) users else "No"} pending offline data"))

        val attendance = data.getStaffAttendance(schoolId).size
        this.fragment.datasets.add(OfflineDataset(OfflineSync.STAFF_ATTENDANCE, "${if (attendance > 0) attendance else "No"} pending offline data"))

        // Staff assessments are fetched without the school id.
        val assessments = data.getStaffAssessment().size
        this.fragment.datasets.add(OfflineDataset(OfflineSync.STAFF_ASSESSMENT, "${if (assessments > 0) assessments else "No"} pending offline data"))

        fragment.activity?.runOnUiThread(ShowStaffSyncDialog(this))

        progressDialog?.dismiss()
    }
}
