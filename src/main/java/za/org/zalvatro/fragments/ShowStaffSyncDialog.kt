/*
 * Opens the sync dialog titled from my_staff, giving the staff last-sync preference, or null if
 * prefs is null.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.R
import za.org.zalvatro.common.android.UserPreference

internal class ShowStaffSyncDialog(private val owner: FetchOfflineStaffData): Runnable {
    override fun run() {
        owner.fragment.showSyncDialog(owner.fragment.getString(R.string.my_staff), with(UserPreference) { owner.prefs?.staffs_last_synced_at })
    }
}
