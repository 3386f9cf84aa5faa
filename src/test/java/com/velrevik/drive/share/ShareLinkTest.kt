/*
 * Opens share links in ShareActivity with ACTION_VIEW intents and checks where each one lands. A
 * folder goes to MainActivity when services are installed, or is listed in place when they are
 * not. Text and audio get file cards, an image opens its viewer, and links that match no share go
 * to the browser. open keeps the scenario so close can end it after each test. started drains
 * Robolectric's record of started activities until one matches, and finishes waits for
 * ShareActivity to be finishing or destroyed.
 */
package com.velrevik.drive.share

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.core.network.DriveApi
import com.velrevik.core.network.HttpClientFactory
import com.velrevik.drive.MainActivity
import com.velrevik.drive.R
import com.velrevik.drive.playback.PlayerBridge
import com.velrevik.drive.testing.DriveHarness
import com.velrevik.stubs.DriveSeed
import com.velrevik.stubs.DriveStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 15: share links through ShareActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class ShareLinkTest {

    @get:Rule val drive = DriveHarness()
    /**
     * Set by open and null when a test opened nothing, so close skips it.
     */
    private var share: ActivityScenario<ShareActivity>? = null

    @After fun close() {
        share?.close()
    }

    private fun open(link: String) {
        // setClass sends the link straight to ShareActivity instead of leaving resolution to the
        // system.
        share = ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(drive.app, ShareActivity::class.java))
        drive.idle()
    }

    /** Waits for an activity start matching [match] and returns it. */
    private fun started(what: String, match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        drive.waitUntil(what) {
            // nextStartedActivity removes each recorded start it returns and gives null when none
            // remain, which ends the sequence; starts that do not match are consumed too.
            found = generateSequence { shadowOf(drive.app).nextStartedActivity }.firstOrNull(match)
            found != null
        }
        return found!!
    }

    private fun finishes() = drive.waitUntil("share activity finished") {
        // The state check comes first, so onActivity is not called on an activity that is already
        // destroyed.
        share!!.state == Lifecycle.State.DESTROYED || run { var done = false; share!!.onActivity { done = it.isFinishing }; done }
    }

    @Test fun folderLink_signedIn_opensTheFolderInMainActivity() {
        // Installs the signed-in accounts without launching MainActivity, so ShareActivity has a
        // session to hand over to.
        drive.installServices()
        open("https://share.example/s/${DriveStubServer.PUBLIC_FOLDER_SHARE}")
        val main = started("MainActivity") { it.component?.className == MainActivity::class.java.name }
        finishes()
        // The extra carries the Photos id; the default of -1 when it is missing fails the
        // comparison.
        assertEquals(drive.server.findItem("Photos")!!.id, main.getLongExtra(MainActivity.EXTRA_OPEN_FOLDER, -1))

        drive.launchSignedIn(intent = main)
        drive.waitForText("sunset.png")
        // Music appears only in the root listing, so its absence shows the folder opened directly.
        assertEquals(false, drive.hasText("Music")) // not the root listing
    }

    @Test fun folderLink_signedOut_listsTheShare_andOpensASubfolder() {
        val photos = drive.server.findItem("Photos")!!
        runBlocking {
            // Adds Trips inside Photos as users[0] before the link opens, so the share's listing
            // includes a subfolder.
            DriveApi(HttpClientFactory.create("https://drive.example/api") { drive.users[0].token }).createFolder("Trips", photos.id)
        }
        open("https://share.example/s/${DriveStubServer.PUBLIC_FOLDER_SHARE}")
        drive.waitForText("sunset.png")
        drive.click("Trips")
        // Inside Trips, sunset.png is gone while the Trips title remains.
        drive.waitUntil("inside Trips") { !drive.hasText("sunset.png") && drive.hasText("Trips") }
    }

    @Test fun textLink_showsTheFileCard_andOpensTheTextViewer() {
        open("https://share.example/s/${DriveStubServer.PUBLIC_TEXT_SHARE}")
        drive.waitForText("readme.txt")
        drive.click(drive.app.getString(R.string.action_open))
        drive.waitForText(DriveSeed.README_TEXT)
    }

    @Test fun audioLink_showsTheFileCard_andOpenPlaysTheFile() {
        // Makes the file public under its own share id, so the link below resolves to it.
        drive.server.findItem("Tone A.wav")!!.apply { isPublic = true; shareId = "pubToneA01" }
        open("https://share.example/s/pubToneA01")
        drive.waitForText("Tone A.wav")
        drive.click(drive.app.getString(R.string.action_open))
        drive.waitUntil("playing Tone A") { PlayerBridge.session.value?.current?.name == "Tone A.wav" && drive.hasText("Tone A") }
    }

    @Test fun imageLink_opensItsViewer_andClosingItShowsTheFileCard() {
        drive.server.findItem("sunset.png")!!.apply { isPublic = true; shareId = "pubSunset01" }
        open("https://share.example/s/pubSunset01")
        drive.waitUntil("image viewer") { drive.compose.onNodeWithContentDescription("sunset.png").assertExists(); true }
        // Backing out of the image viewer returns to the file card, which offers a download
        // action.
        share!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        drive.waitForText(drive.app.getString(R.string.action_download))
    }

    @Test fun unknownShare_fallsBackToTheBrowser_andLinkWithoutIdGoesStraightThere() {
        // The first id matches no share, and the second link has no id at all.
        for (link in listOf("https://share.example/s/nope404", "https://share.example/s/")) {
            open(link)
            // The browser intent carries the exact URI that was opened.
            started("browser for $link") { it.action == Intent.ACTION_VIEW && it.data == Uri.parse(link) }
            finishes()
        }
    }
}
