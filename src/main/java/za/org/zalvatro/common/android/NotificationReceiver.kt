package za.org.zalvatro.common.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

/** Hands the extras of each broadcast it receives to [receiver] (HomeScreen's notification bell). */
class NotificationReceiver(private val receiver: ResultReceiver) : BroadcastReceiver() {

    interface ResultReceiver {
        fun onReceiveResult(resultData: Bundle?)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        receiver.onReceiveResult(intent?.extras)
    }
}
