/*
 * Posted to the UI thread to open the fragment's sync dialog titled my_learners, with the
 * learners' last-sync value, or null without prefs.
 */
package za.org.zalvatro.fragments

import za.org.zalvatro.R
import za.org.zalvatro.common.android.UserPreference

internal class ShowLearnerSyncDialog(private val owner: FetchOfflineLearnerData): Runnable {
    override fun run() {
        owner.fragment.showSyncDialog(owner.fragment.getString(R.string.my_learners), with(UserPreference) { owner.prefs?.learners_last_synced_at })
    }
}
