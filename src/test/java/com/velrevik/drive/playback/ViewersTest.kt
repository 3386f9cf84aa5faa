/*
 * Drives MainActivity through DriveHarness to open seed items from the listing. The cases are the
 * image viewer, the text viewer and its truncation note, the video player with rendition switching
 * and resume positions, and the audio queue with its mini player and now-playing screen. The video
 * and audio tests bind PlaybackService by hand before launching, which lets
 * PlayerBridge.controller connect. pauseEveryStart then keeps playback positions from moving, and
 * stopService destroys the bound service after each test. Controls are found by content
 * description through shows and tap, which wait for the node first.
 */
package com.velrevik.drive.playback

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.drive.R
import com.velrevik.drive.testing.DriveHarness
import com.velrevik.stubs.DriveSeed
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Jobs 12-14: the viewers, the video player and audio playback, opened from the listing. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp") // a phone screen: the whole seed listing and now-playing fit
class ViewersTest {

    @get:Rule val drive = DriveHarness()
    /**
     * Set only by bindPlaybackService, so tests that bind nothing skip the destroy.
     */
    private var service: ServiceController<PlaybackService>? = null

    @After fun stopService() {
        service?.destroy()
    }

    /**
     * The device's part (shared/BUILD.md "Running"): creates PlaybackService and hands its binder to
     * bindService. PlayerBridge is process-wide, so a connection an earlier test left is dropped first.
     */
    private fun bindPlaybackService() {
        PlayerBridge.stop()
        PlayerBridge.controller?.release()
        // Both fields are static, hence the null receiver; clearing them makes the next connection
        // start from nothing.
        for (name in listOf("future", "controller")) {
            PlayerBridge::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        val component = ComponentName(drive.app, PlaybackService::class.java)
        // This is the same intent the harness registers with a null binder; registering it again
        // with a real binder replaces that entry.
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        val created = Robolectric.buildService(PlaybackService::class.java, intent).create()
        // The binder from onBind is handed to the shadow, so the app's bindService call reaches
        // this service instance.
        shadowOf(drive.app).setComponentNameAndServiceForBindServiceForIntent(intent, component, created.get().onBind(intent))
        service = created
    }

    private fun shows(description: String) = drive.waitUntil(description) {
        // assertExists throws until the node appears, and waitUntil counts that throw as false and
        // keeps waiting.
        drive.compose.onNodeWithContentDescription(description).assertExists(); true
    }

    private fun tap(description: Int) {
        shows(drive.string(description))
        drive.compose.onNodeWithContentDescription(drive.string(description)).performClick()
        drive.idle()
    }

    private fun back() {
        drive.activity.onBackPressedDispatcher.onBackPressed()
        drive.idle()
    }

    /**
     * Asserts non-null; use it only after pauseEveryStart has waited for the connection.
     */
    private val controller get() = PlayerBridge.controller!!

    /** Media "plays" instantly on this host: each start is paused at once, so positions keep still. */
    private fun pauseEveryStart() {
        drive.waitUntil("controller") { PlayerBridge.controller != null }
        controller.addListener(object : Player.Listener {
            // Pauses whenever playWhenReady turns true, so the player becomes ready but positions
            // stay where they were set.
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) { if (playWhenReady) controller.pause() }
        })
    }

    @Test fun image_opensInItsViewer_andBackCloses() {
        drive.launchSignedIn()
        drive.click("Photos")
        drive.click("sunset.png")
        shows("sunset.png")
        back()
        // The viewer counts as closed once no node carries the file's description; the listing
        // then shows the name as text again.
        drive.waitUntil("viewer closed") {
            drive.compose.onNodeWithContentDescription("sunset.png").assertDoesNotExist(); true
        }
        drive.waitForText("sunset.png")
    }

    @Test fun text_showsContent_andTheTruncationNoteOnlyOver512KiB() {
        // 9 head characters plus 36,000 lines of 17 gives 612,009 characters, above the 524,288 of
        // 512 KiB.
        val big = "BIG HEAD\n" + "0123456789abcdef\n".repeat(36_000) // ~600 KiB
        drive.server.findItem("readme.txt")!!.apply {
            // Replaces readme.txt's blob and size on the server, so the viewer loads the large
            // text.
            storageKey = drive.server.putBlob(big.toByteArray()); size = big.length.toLong()
        }
        drive.launchSignedIn()
        drive.click("readme.txt")
        drive.waitForText(drive.string(R.string.text_truncated))
        val shown = drive.compose.onAllNodes(hasText("BIG HEAD", substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes()[0].config[SemanticsProperties.Text].joinToString("")
        // Only the first 524,288 of the 612,009 characters are shown.
        assertEquals(512 * 1024, shown.length)
        back()

        // notes.txt is small, so its viewer must not show the note.
        drive.click("Documents")
        drive.click("notes.txt")
        drive.waitForText(DriveSeed.NOTES_TEXT)
        assertFalse(drive.hasText(drive.string(R.string.text_truncated)))
    }

    @Test fun video_playsTheChosenRendition_andSavesAndLoadsTheResumePosition() {
        // Decodable previews: a minute of WAV each (the host decodes no video).
        val clip = drive.server.findItem("Holiday clip.mp4")!!
        val tone = DriveSeed.wav(440.0, seconds = 60.0)
        // Two blobs with the same bytes but separate keys, so each rendition has its own URL to
        // check.
        val (k720, k360) = drive.server.putBlob(tone) to drive.server.putBlob(tone)
        // Each Triple is (storage key, height, codec).
        clip.previewVariants = listOf(Triple(k720, 720, "h264"), Triple(k360, 360, "h264"))
        fun url(key: String) = "${drive.server.baseUrl}/files/$key"
        // Wi-Fi: no cap, so playback starts at the highest preview.
        val cm = drive.app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        // 20 s of a 60 s clip is inside the resume window, so the player should start there.
        PlaybackPositions.save(drive.app, clip.id, 20_000, 60_000)

        // Binding before launch lets PlayerBridge's bind reach a binder.
        bindPlaybackService()
        drive.launchSignedIn()
        drive.click("Videos")
        pauseEveryStart()
        drive.click("Holiday clip.mp4")
        drive.waitUntil("720p ready") {
            controller.currentMediaItem?.localConfiguration?.uri.toString() == url(k720) && controller.playbackState == Player.STATE_READY
        }
        // The saved 20 s is applied when the first rendition loads.
        assertEquals(20_000, controller.currentPosition)

        tap(R.string.action_settings)
        drive.click(drive.string(R.string.label_quality))
        drive.click("360p")
        drive.waitUntil("switched to 360p") {
            controller.currentMediaItem?.localConfiguration?.uri.toString() == url(k360) && controller.playbackState == Player.STATE_READY
        }
        // Switching renditions keeps the position, since playback stays paused.
        assertEquals(20_000, controller.currentPosition)
        tap(R.string.player_forward_10)
        // Forward 10 from the 20 s position lands on exactly 30,000 ms.
        drive.waitUntil("at 30 s") { controller.currentPosition == 30_000L && controller.playbackState == Player.STATE_READY }
        back()
        // Leaving the player saves 30,000, which is below the 45,000 limit of a 60 s clip, so it
        // is kept.
        drive.waitUntil("position saved on leaving") { PlaybackPositions.load(drive.app, clip.id) == 30_000L }
        // Leaving the player also clears PlayerBridge's session.
        assertEquals(null, PlayerBridge.session.value)
    }

    @Test fun audio_queuesTheFolder_miniPlayerAndNowPlaying() {
        // A minute each, so the paused queue stays where the test puts it.
        for (name in listOf("Tone A.wav", "Tone E.wav")) {
            drive.server.findItem(name)!!.storageKey = drive.server.putBlob(DriveSeed.wav(440.0, seconds = 60.0))
        }
        bindPlaybackService()
        drive.launchSignedIn()
        drive.click("Music")
        pauseEveryStart()
        drive.click("Tone E.wav")
        drive.waitUntil("queue of both, at the tapped one") {
            // Tapping one track queues both audio files of the folder, A first, with playback at
            // E, the tapped one.
            controller.mediaItemCount == 2 && controller.currentMediaItemIndex == 1
        }
        // Now playing shows the title without the extension.
        drive.waitForText("Tone E")

        tap(R.string.action_previous)
        drive.waitUntil("previous") { controller.currentMediaItemIndex == 0 && drive.hasText("Tone A") }

        tap(R.string.action_minimize)
        // Once minimized, the listing shows again, with file names ending in .wav.
        drive.waitForText("Tone A.wav")
        drive.click("Tone A") // the mini player
        shows(drive.string(R.string.action_minimize)) // now playing again

        // Another track of the loaded queue, tapped in the list, is the one that plays.
        tap(R.string.action_minimize)
        drive.click("Tone E.wav")
        // With the queue already loaded, tapping a listed track jumps to its index rather than
        // building a new queue.
        drive.waitUntil("the tapped track") { controller.currentMediaItemIndex == 1 && drive.hasText("Tone E") }
    }
}
