package za.org.zalvatro.fragments

import za.org.zalvatro.R
import za.org.zalvatro.common.android.UserPreference

/**
 * Titles the sync dialog "my business" and shows the business's last sync time.
 */
internal class ShowBusinessSyncDialog(private val parent: FetchOfflineBusinessData) : Runnable {

    /**
     * Shows the business sync dialog with the last sync time read from parent's prefs.
     */
    override fun run() {
        parent.fragment.showSyncDialog(parent.fragment.getString(R.string.my_buisness), with(UserPreference) { parent.prefs?.business_last_synced_at })
    }
}
