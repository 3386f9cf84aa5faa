/*
 * Checks three playback rules under Robolectric, with no player involved. NetworkQuality turns the
 * active network's capabilities into a starting height cap and a metered flag. resolveQualities
 * orders preview variants and picks the default rendition. PlaybackPositions keeps resume
 * positions within a window and prunes the oldest. network() rewrites the shadowed
 * ConnectivityManager's capabilities, so each check after it sees that network; the
 * resolveQualities test uses it to move the default index.
 */
package com.velrevik.drive.playback

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.core.network.DriveItemDto
import com.velrevik.core.network.PreviewVariant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class PlaybackRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Makes the active network report [kbps] over [transport], metered unless [unmetered]. */
    private fun network(kbps: Int, transport: Int, unmetered: Boolean = false) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // Removed first, so the capabilities report metered unless unmetered adds NOT_METERED
        // back.
        shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).setLinkDownstreamBandwidthKbps(kbps)
        if (unmetered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // Replaces what the active network reports, so the earlier case's capabilities no longer
        // count.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test fun networkQualityCapsByBandwidthAndTransport() {
        val wifi = NetworkCapabilities.TRANSPORT_WIFI
        val cell = NetworkCapabilities.TRANSPORT_CELLULAR
        // Each entry is (downstream kbps, transport, unmetered) mapped to the expected cap.
        // Unmetered Wi-Fi at 20,000 or 0 kbps has no cap, so 0 counts as unknown rather than slow.
        // Wi-Fi at 1,000 gives 360 and 2,000 gives 480, and unmetered cellular at 8,000 gives 1080
        // and 4,000 gives 720. Metered cellular stays at 720 even at 20,000 kbps.
        val cases = listOf(
            Triple(20_000, wifi, true) to Int.MAX_VALUE,
            Triple(0, wifi, true) to Int.MAX_VALUE,
            Triple(1_000, wifi, true) to 360,
            Triple(2_000, wifi, true) to 480,
            Triple(8_000, cell, true) to 1080,
            Triple(4_000, cell, true) to 720,
            Triple(20_000, cell, false) to 720,
        )
        for ((net, cap) in cases) {
            network(net.first, net.second, net.third)
            assertEquals("$net", cap, NetworkQuality.startingHeightCap(context))
            // In every case the metered flag is just the inverse of the unmetered setting,
            // whatever the transport or speed.
            assertEquals("$net", !net.third, NetworkQuality.isMetered(context))
        }
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // With no capabilities at all, the cap falls back to 720.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, null)
        assertEquals(720, NetworkQuality.startingHeightCap(context))
    }

    /**
     * Builds a video with previews in the given status; preview_key "prev" and storage_key "orig"
     * supply the fallback URLs.
     */
    private fun video(vararg variants: PreviewVariant, status: String = "ready") = DriveItemDto(
        id = 1, name = "v.mp4", storage_key = "orig", preview_status = status, preview_key = "prev", preview_variants = variants.toList(),
    )

    @Test fun resolveQualitiesOrdersVariantsAndDefaultsByCap() {
        val item = video(
            PreviewVariant("k480", 480, "h264"), PreviewVariant("k1080", 1080, null),
            PreviewVariant("k4k", 2160, "hevc"), PreviewVariant("k720a", 720, "h264"),
            PreviewVariant("k720b", 720, "h264"),
        )
        val q = resolveQualities(item)
        // The 2160 hevc variant is dropped, while the 1080 variant with a null codec is kept. Of
        // the two 720 variants only the first, k720a, survives, and the original comes last with
        // an empty label.
        assertEquals(listOf("1080p", "720p", "480p", ""), q.renditions.map { it.label })
        assertEquals(listOf("k1080", "k720a", "k480", "orig").map { item.fileUrl(it) }, q.renditions.map { it.url })
        // Without a context the cap is 1080, so the highest rendition, index 0, is the default.
        assertEquals(0, q.defaultIndex) // no context: cap 1080

        network(4_000, NetworkCapabilities.TRANSPORT_CELLULAR, unmetered = true) // cap 720
        // A cap of 720 skips 1080p and picks 720p at index 1.
        assertEquals(1, resolveQualities(item, context).defaultIndex)
        network(1_000, NetworkCapabilities.TRANSPORT_WIFI, unmetered = true) // cap 360: nothing fits
        // Nothing among 1080, 720 and 480 is within 360, so the default is the lowest preview,
        // 480p at index 2, not the original at index 3.
        assertEquals(2, resolveQualities(item, context).defaultIndex)

        // Only unusable variants: the single preview as Auto, then the original.
        val auto = resolveQualities(video(PreviewVariant("k4k", 2160, "hevc")))
        // Once no variant is usable, preview_key "prev" becomes the single preview, ahead of the
        // original.
        assertEquals(listOf("prev", "orig").map { item.fileUrl(it) }, auto.renditions.map { it.url })
        assertEquals(0, auto.defaultIndex)
        // Previews not ready: the original only; nothing at all: one empty original.
        assertEquals(listOf(item.fileUrl("orig")), resolveQualities(video(status = "processing")).renditions.map { it.url })
        val none = resolveQualities(DriveItemDto(id = 2, name = "x.mp4"))
        assertEquals(listOf(""), none.renditions.map { it.url })
        assertEquals(0, none.defaultIndex)
    }

    @Test fun playbackPositionsKeepOnlyTheResumeWindowAndPruneOldest() {
        val minute = 60_000L
        // The arguments are item id, position in ms and duration in ms; 30 s into a 60 s video
        // lies inside the resume window.
        PlaybackPositions.save(context, 7, 30_000, minute)
        assertEquals(30_000, PlaybackPositions.load(context, 7))
        PlaybackPositions.save(context, 7, 9_999, minute) // too near the start: forgotten
        assertEquals(0, PlaybackPositions.load(context, 7))
        // 45,000 is 60,000 minus 15,000, the last position still kept; one ms more is dropped.
        PlaybackPositions.save(context, 7, 45_000, minute) // last edge of the window
        assertEquals(45_000, PlaybackPositions.load(context, 7))
        PlaybackPositions.save(context, 7, 45_001, minute) // inside the last 15 s: forgotten
        assertEquals(0, PlaybackPositions.load(context, 7))
        PlaybackPositions.save(context, 7, 20_000, 0) // unknown duration: ignored
        PlaybackPositions.save(context, 0, 20_000, minute)
        // Id 0 is never stored, even with a valid position and duration.
        assertEquals(0, PlaybackPositions.load(context, 0))

        // 301 saves, each a millisecond later: the oldest one goes.
        for (id in 1L..301L) {
            // Ids 1001 to 1301 get positions 20,001 to 20,301. The store then holds 301 positions
            // and drops the one saved earliest, 1001.
            PlaybackPositions.save(context, 1000 + id, 20_000 + id, minute)
            // Each save gets a distinct time, so "oldest" names exactly one entry.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        }
        assertEquals(0, PlaybackPositions.load(context, 1001))
        assertEquals(20_002, PlaybackPositions.load(context, 1002))
        assertEquals(20_301, PlaybackPositions.load(context, 1301))
    }
}
