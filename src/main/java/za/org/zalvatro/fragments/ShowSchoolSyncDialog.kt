/*
 * Opens the fragment's sync dialog under the my_school title, with the school last-sync value, or
 * null when prefs are absent.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.R
import za.org.zalvatro.common.android.UserPreference

internal class ShowSchoolSyncDialog(private val owner: FetchOfflineSchoolData): Runnable {
    override fun run() {
        owner.fragment.showSyncDialog(owner.fragment.getString(R.string.my_school), with(UserPreference) { owner.prefs?.school_last_synced_at })
    }
}
