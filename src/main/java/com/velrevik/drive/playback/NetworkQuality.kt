package com.velrevik.drive.playback

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Best-effort view of the current network, read from [ConnectivityManager]. Everything falls back
 * to a conservative default when the system can't tell.
 */
object NetworkQuality {

    /**
     * Max video height to start playback at, from the downstream bandwidth estimate plus the
     * transport. 720 when the network capabilities are unknown.
     */
    fun startingHeightCap(context: Context): Int {
        // With no active network or no capabilities, playback starts at 720.
        val caps = capabilities(context) ?: return 720
        val kbps = caps.linkDownstreamBandwidthKbps
        val byBandwidth = when {
            kbps <= 0 -> Int.MAX_VALUE      // unknown → no bandwidth cap
            kbps < 1_500 -> 360
            kbps < 3_000 -> 480
            kbps < 6_000 -> 720
            kbps < 12_000 -> 1080
            else -> Int.MAX_VALUE
        }
        // Wi-Fi / Ethernet: no cap; other unmetered links: 1080; metered links: 720.
        val byTransport = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> Int.MAX_VALUE
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) -> 1080
            else -> 720
        }
        // The stricter cap wins. For example, 4,000 kbps on unmetered cellular gives min(720,
        // 1080) = 720, and 20,000 kbps on Wi-Fi gives Int.MAX_VALUE, meaning no cap.
        return minOf(byBandwidth, byTransport)
    }

    /** True when the active network is metered, or when its capabilities are unknown. */
    fun isMetered(context: Context): Boolean {
        val caps = capabilities(context) ?: return true
        return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /**
     * Any exception, such as a missing network-state permission, becomes null. Callers then fall
     * back to 720 and to treating the network as metered.
     */
    private fun capabilities(context: Context): NetworkCapabilities? = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.getNetworkCapabilities(cm.activeNetwork)
    }.getOrNull()
}
