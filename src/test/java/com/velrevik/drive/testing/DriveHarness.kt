package com.velrevik.drive.testing

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.velrevik.drive.MainActivity
import com.velrevik.drive.R
import com.velrevik.drive.data.DriveSession
import com.velrevik.drive.playback.PlaybackService
import com.velrevik.stubs.DriveStubServer
import com.velrevik.stubs.SeedUser
import com.velrevik.stubs.ServicesAppStandIn
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Shared harness: the app's MainActivity against the in-process stand-ins (stubs/).
 *
 * Each test gets a fresh DriveStubServer (seed data) with `velrevik.server` pointing at it, empty
 * app preferences and no Drive session; after the test the activity is closed, the server stopped
 * and the property cleared.
 *
 *     @RunWith(AndroidJUnit4::class)
 *     class SomeTest {
 *         @get:Rule val drive = DriveHarness()
 *
 *         @Test fun opensFolder() {
 *             drive.launchSignedIn()                 // services + seed accounts, users[0]'s browser
 *             drive.click("Documents")
 *             drive.waitForText("Reports")
 *         }
 *     }
 *
 * Seed users: users[0] (ada, language "en") owns the seed drive; users[1] (bo, language "de")
 * shares folders with ada. Signing in as bo switches the app to German, which recreates the
 * activity once: use [activity] afresh after waiting, not a kept reference.
 * Robolectric starts no service on bindService: PlayerBridge's bind reaches no binder and stays
 * unconnected unless a test binds PlaybackService itself (shared/BUILD.md "Running").
 */
class DriveHarness : TestRule {

    /** Finds the nodes of whatever activity runs; it starts no activity itself. */
    val compose: ComposeTestRule = createEmptyComposeRule()

    lateinit var server: DriveStubServer
        private set

    var scenario: ActivityScenario<MainActivity>? = null
        private set

    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The seed users of [server], with their current tokens. */
    val users: List<SeedUser> get() = server.users

    /** The MainActivity now running (a new instance after a recreate). */
    val activity: MainActivity
        get() {
            var current: MainActivity? = null
            checkNotNull(scenario) { "launch first" }.onActivity { current = it }
            return checkNotNull(current)
        }

    override fun apply(base: Statement, description: Description): Statement =
        compose.apply(object : Statement() {
            override fun evaluate() {
                server = DriveStubServer().start()
                System.setProperty("velrevik.server", server.baseUrl)
                DriveSession.clear()
                DriveSession.onUnauthorized = null
                // Nothing serves PlaybackService unless a test binds it (shared/BUILD.md "Running"):
                // PlayerBridge's bind then connects to no binder and gives up instead of crashing.
                val playback = ComponentName(app, PlaybackService::class.java)
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(playback), playback, null,
                )
                File(app.applicationInfo.dataDir, "shared_prefs").list()?.forEach {
                    app.getSharedPreferences(it.removeSuffix(".xml"), 0).edit().clear().commit()
                }
                try {
                    base.evaluate()
                } finally {
                    scenario?.close()
                    server.stop()
                    System.clearProperty("velrevik.server")
                }
            }
        }, description)

    /** Installs the services app with [signedIn] as its accounts, in this order (first = default). */
    fun installServices(signedIn: List<SeedUser> = users) {
        ServicesAppStandIn.install()
        signedIn.forEach { ServicesAppStandIn.signIn(it) }
    }

    /** Launches MainActivity (with [intent], else the launcher's) and idles once; waits for nothing. */
    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> {
        val started = ActivityScenario.launch<MainActivity>(intent ?: Intent(app, MainActivity::class.java))
        scenario = started
        idle()
        return started
    }

    /** Services installed with every seed user, [user] first; launches and waits for its browser. */
    fun launchSignedIn(user: SeedUser = users[0], intent: Intent? = null) {
        installServices(listOf(user) + users.filter { it.email != user.email })
        launch(intent)
        waitForBrowser(user.email)
    }

    /** Waits until the session is [email]'s and the browser is composed (its content may still load). */
    fun waitForBrowser(email: String = users[0].email) {
        waitUntil("browser of $email") {
            DriveSession.accountEmail == email && hasText(activity.getString(R.string.nav_my_drive))
        }
    }

    /** Runs the main looper 10 ms ahead (delayed posts included) and lets Compose settle. */
    fun idle() {
        // Applies state written off the main thread (ktor resumes effects there under the rule's
        // unconfined dispatcher), as Compose's GlobalSnapshotManager does on a device.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        compose.waitForIdle()
    }

    /**
     * Idles and sleeps in turns (ktor and the stub server run on real threads) until [condition]
     * holds; fails after [timeoutMs]. An exception from [condition] counts as false.
     */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (runCatching(condition).getOrDefault(false)) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; on screen:\n" + screen())
            Thread.sleep(10)
        }
    }

    /** The semantics trees of every compose root, for failure messages. */
    fun screen(): String = runCatching {
        val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true)
        (0 until roots.fetchSemanticsNodes(atLeastOneRootRequired = false).size).joinToString("\n") { roots[it].printToString() }
    }.getOrElse { "($it)" }

    /** True when some node (unmerged tree) shows exactly [text]. */
    fun hasText(text: String): Boolean =
        compose.onAllNodesWithText(text, useUnmergedTree = true)
            .fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()

    fun waitForText(text: String, timeoutMs: Long = 10_000) = waitUntil("text \"$text\"", timeoutMs) { hasText(text) }

    /** Waits for [text], then clicks the first node that shows it. */
    fun click(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text, useUnmergedTree = true)[0].performClick()
        idle()
    }

    /** An app string in the running activity's language. */
    fun string(id: Int, vararg args: Any): String = activity.getString(id, *args)
}
