package za.org.zalvatro.common.android

import android.app.Activity
import android.app.AlertDialog
import za.org.zalvatro.R

/** A message with an OK button; the caller shows it. */
fun alert(activity: Activity, message: String?): AlertDialog =
    AlertDialog.Builder(activity)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .create()

/** Tells the user the data asked for is not on the device while offline. Safe to call off the UI thread. */
fun Activity.showOfflineConfirmation() = runOnUiThread {
    AlertDialog.Builder(this)
        .setTitle(R.string.offline_confirmation_title)
        .setMessage(R.string.offline_confirmation_message)
        .setPositiveButton(android.R.string.ok, null)
        .show()
}

@JvmName("showOfflineConfirmationFor")
fun showOfflineConfirmation(activity: Activity) = activity.showOfflineConfirmation()

fun showOnlineOnlyConfirmation(activity: Activity) {
    AlertDialog.Builder(activity)
        .setTitle(R.string.online_only_confirmation_title)
        .setMessage(R.string.online_only_confirmation_message)
        .setPositiveButton(android.R.string.ok, null)
        .show()
}
