package com.velrevik.drive.testing

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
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
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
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

    /**
     * Runs the app's effects (LaunchedEffect, rememberCoroutineScope) on the main thread, in
     * [idle], as on a device. The rule's default unconfined dispatcher would carry them on in
     * ktor's threads after each call: their state write (and its apply notification) could then
     * land while the main thread composes a dialog that has not read that state yet, and Compose
     * drops the change for that composition, which keeps showing the old value.
     */
    private val effects = StandardTestDispatcher()

    /** Finds the nodes of whatever activity runs; it starts no activity itself. */
    @OptIn(ExperimentalTestApi::class)
    val compose: ComposeTestRule = createEmptyComposeRule(effects)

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

    override fun apply(base: Statement, description: Description): Statement {
        val test = compose.apply(object : Statement() {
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
        return object : Statement() {
            override fun evaluate() {
                // Compose's GlobalSnapshotManager applies state written outside a composition by a post
                // to the main looper, but under Robolectric only in a JVM's first test: its dispatcher's
                // post is dropped with that test's looper. This does its work, and first applies what
                // the rule's teardown of the test before wrote (a snackbar clearing its message, for one).
                Snapshot.sendApplyNotifications()
                val main = Handler(Looper.getMainLooper())
                val posted = AtomicBoolean(false)
                val writes = Snapshot.registerGlobalWriteObserver {
                    if (posted.compareAndSet(false, true)) main.post { posted.set(false); Snapshot.sendApplyNotifications() }
                }
                try {
                    test.evaluate()
                } finally {
                    writes.dispose()
                }
            }
        }
    }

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

    /** Runs the main looper 10 ms ahead (delayed posts included), the effects due, and lets Compose settle. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        effects.scheduler.runCurrent()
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

    /**
     * Clicks [text] with the Compose clock held until [condition] holds, so what the click sets off
     * (a new session) comes up with no frame between.
     */
    fun clickWithNoFrameUntil(text: String, what: String, condition: () -> Boolean) {
        compose.mainClock.autoAdvance = false
        click(text)
        waitUntil(what, condition = condition)
        compose.mainClock.autoAdvance = true
    }

    /** Waits for [text], then long-presses the first node that shows it (an item's sheet). */
    fun longPress(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text, useUnmergedTree = true)[0].performTouchInput { longClick() }
        idle()
    }

    /** An app string in the running activity's language. */
    fun string(id: Int, vararg args: Any): String = activity.getString(id, *args)
}
