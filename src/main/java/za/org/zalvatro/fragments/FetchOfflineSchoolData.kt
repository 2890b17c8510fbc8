/*
 * Counts pending offline school records and appends class, calendar, inventory and profile
 * datasets to the fragment. It then posts ShowSchoolSyncDialog on the UI thread and dismisses the
 * progress dialog. Which datasets appear depends on BuildFlavor: classes and inventory are added
 * only when the GIRAFFE check matches, so other flavours list just calendar and profile.
 */
package za.org.zalvatro.fragments

import android.app.Dialog
import android.content.SharedPreferences

import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.common.OfflineSync
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.repositories.OfflineRepository.SchoolData
import za.org.zalvatro.data.repositories.OfflineRepository.StaffData

internal class FetchOfflineSchoolData(val fragment: ManualSyncFragment,
                                      val prefs: SharedPreferences?, private val progressDialog: Dialog?): () -> Unit {

    override fun invoke() {
        val schoolId = DataManager.schoolInstance.id!!
        // Only the giraffe flavour reads the franchisee id.
        val franchiseeId = DataManager.schoolInstance.franchisee_id
        val data = SchoolData(fragment.activity)
        val dataStaff = StaffData(fragment.activity)

        if ("giraffe" == BuildFlavor.GIRAFFE.apply()) {
            val classes = data.getNewClasses(schoolId).size + data.getEditedClasses(schoolId).size
            this.fragment.datasets.add(OfflineDataset(OfflineSync.CLASS, "${if (classes > 0) classes else "No"} pending offline data"))
        }

        // The calendar counts as pending only when getCalendar returns a record, and toInt turns
        // that Boolean into the count.
        val calendar = (data.getCalendar(schoolId) != null).toInt()
        this.fragment.datasets.add(OfflineDataset(OfflineSync.CALENDAR, "${if (calendar > 0) calendar else "No"} pending offline data"))

        if ("giraffe" == BuildFlavor.GIRAFFE.apply()) {
            val inventories = data.getInventories(schoolId).size
            this.fragment.datasets.add(OfflineDataset(OfflineSync.INVENTORY, "${if (inventories > 0) inventories else "No"} pending offline data"))
        }

        // The profile count is chosen by flavour: the presence of school plus franchisee for
        // giraffe, edited staff when the MEERKAT check matches, and otherwise the calendar count
        // reused.
        val school: Int
        if ("giraffe" == BuildFlavor.GIRAFFE.apply()) {
            val mySchool = data.getSchool(schoolId)
            // Throws if the school has no franchisee id, because the !! is applied.
            val myFranchiser = data.getFranchisee(franchiseeId!!)
            school = (mySchool != null).toInt() + (myFranchiser != null).toInt()
        } else if ("giraffe" == BuildFlavor.MEERKAT.apply()) {
            school = dataStaff.getEditedStaffs(schoolId).size
        } else {
            school = calendar
        }
        this.fragment.datasets.add(OfflineDataset(OfflineSync.PROFILE_EDIT, "${if (school > 0) school else "No"} pending offline data"))

        fragment.activity?.runOnUiThread(ShowSchoolSyncDialog(this))

        progressDialog?.dismiss()
    }
}
