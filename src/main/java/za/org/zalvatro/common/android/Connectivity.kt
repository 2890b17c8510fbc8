/*
 * Reports connectivity as Context extensions and plain twins; no service or no active network
 * counts as disconnected.
 */
package za.org.zalvatro.common.android

import android.content.Context
import android.net.ConnectivityManager

/** True when the active network is connected. */
@Suppress("DEPRECATION")
fun Context.isConnected(): Boolean =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.activeNetworkInfo?.isConnected == true

fun Context.isNotConnected(): Boolean = !isConnected()

/**
 * Renamed because it would otherwise compile to the same static signature as the extension.
 */
@JvmName("isConnectedFor")
fun isConnected(ctx: Context): Boolean = ctx.isConnected()

@JvmName("isNotConnectedFor")
fun isNotConnected(ctx: Context): Boolean = ctx.isNotConnected()
