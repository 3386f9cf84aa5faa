/*
 * Checks the self-update prompt against the stub server's update feed. A feed one version code
 * above the build makes the prompt appear. Choosing install must end in an ACTION_VIEW for an APK
 * content URI under the app's updates authority, and its file in cacheDir/updates must hold
 * exactly the feed's bytes. After a fresh launch with a feed at the build's own version, no prompt
 * may show.
 */
package com.velrevik.drive.update

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.core.update.R
import com.velrevik.drive.BuildConfig
import com.velrevik.drive.testing.DriveHarness
import com.velrevik.stubs.DriveStubServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Job 18: the self-update prompt against the stand-in's update feed. */
@RunWith(AndroidJUnit4::class)
class UpdatePromptTest {

    @get:Rule val drive = DriveHarness()

    @Test fun newerBuild_isOfferedDownloadedAndHandedToTheInstaller_sameBuildShowsNothing() {
        val apk = ByteArray(300_000) { (it * 13).toByte() }
        val next = BuildConfig.VERSION_CODE + 1
        drive.server.updateFeed = DriveStubServer.UpdateFeed(next, "0.1.$next", apk)
        drive.launchSignedIn()
        drive.waitForText(drive.string(R.string.update_title))
        drive.click(drive.string(R.string.update_install))

        var install: Intent? = null
        drive.waitUntil("installer started") {
            // Takes every activity start recorded so far and keeps the first VIEW intent; any
            // others are dropped.
            install = generateSequence { shadowOf(drive.app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            install != null
        }
        val uri = install!!.data!!
        assertEquals("content", uri.scheme)
        assertEquals("com.velrevik.drive.updates", uri.authority)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertArrayEquals(apk, File(drive.app.cacheDir, "updates/" + uri.lastPathSegment).readBytes())

        drive.server.updateFeed = DriveStubServer.UpdateFeed(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, apk)
        drive.scenario!!.close()
        drive.launchSignedIn()
        drive.waitForText("Documents")
        // Idles the UI thirty times about 20 ms apart before asserting the prompt is absent.
        repeat(30) { drive.idle(); Thread.sleep(20) }
        assertFalse(drive.hasText(drive.string(R.string.update_title)))
    }
}
