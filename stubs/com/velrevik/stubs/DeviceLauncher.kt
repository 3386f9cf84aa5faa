package com.velrevik.stubs

/*
 * DEVICE LAUNCHER: a stand-in for the Android device, which is not rebuilt here. Robolectric is the
 * host; this file only does the host's part: it starts the Drive stand-in (DriveStubServer) on
 * 127.0.0.1, installs the services-app stand-in with the seed accounts, points the app at the stub
 * (`velrevik.server`), binds PlaybackService for the app's MediaController and launches
 * MainActivity (or ShareActivity for a share link) through the app's own classes, starting the
 * services the app asks for, as Android would. It prints the texts on screen, writes a screenshot
 * PNG and exits. No clicks, no data of its own beyond the seed.
 *
 *   mvn -B -q test-compile exec:exec@start [-Dstart.port=8790] [-Dstart.share=https://share.example/s/ID] [-Dstart.shot=FILE]
 */

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.velrevik.drive.MainActivity
import com.velrevik.drive.playback.PlaybackService
import com.velrevik.drive.share.ShareActivity
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceLauncher {

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Runs the app's effects on the main thread, in the loop below, as on a device (DriveHarness.effects). */
    private val effects = StandardTestDispatcher()

    /** Compose's test host: it keeps infinite animations (progress spinners) from running forever. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effects)

    @Test
    fun run() {
        val server = DriveStubServer(System.getProperty("start.port")?.toIntOrNull() ?: 0).start()
        println("Drive stub server: ${server.baseUrl}")
        System.setProperty("velrevik.server", server.baseUrl)
        ServicesAppStandIn.install()
        server.users.forEach { ServicesAppStandIn.signIn(it) }
        bindPlayback()

        val share = System.getProperty("start.share")?.takeIf { it.isNotBlank() }
        val intent = if (share != null) {
            Intent(Intent.ACTION_VIEW, Uri.parse(share)).setClass(app, ShareActivity::class.java)
        } else {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        }
        var activity: Activity = if (share != null) {
            Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
        } else {
            Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        }

        // Runs until the screen shows texts that have stood still for two seconds (at most 30 s).
        var texts = emptyList<String>()
        var stillSince = System.currentTimeMillis()
        val end = stillSince + 30_000
        while (System.currentTimeMillis() < end && (texts.isEmpty() || System.currentTimeMillis() - stillSince < 2_000)) {
            // As in DriveHarness.idle().
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            effects.scheduler.runCurrent()
            compose.waitForIdle()
            startRequestedServices()
            // A share link may hand over to MainActivity, as Android would start it.
            shadowOf(app).nextStartedActivity?.let { next ->
                if (next.component?.className == MainActivity::class.java.name) {
                    activity = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
                } else {
                    println("Started outside the app: $next")
                }
            }
            val now = screenTexts(activity)
            if (now != texts) { texts = now; stillSince = System.currentTimeMillis() }
            Thread.sleep(20)
        }

        println("Screen of ${activity.javaClass.simpleName}:")
        texts.forEach { println("  $it") }
        val shot = File(System.getProperty("start.shot") ?: "target/start-screen.png").absoluteFile
        screenshot(activity, shot)
        println("Screenshot: $shot")
        server.stop()
    }

    /** The services running, by class name: created once, as Android would. */
    private val services = mutableMapOf<String, android.app.Service>()
    private var startId = 0

    /** Robolectric starts no service on bindService: create PlaybackService and hand its binder over. */
    private fun bindPlayback() {
        val component = ComponentName(app, PlaybackService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        val service = Robolectric.buildService(PlaybackService::class.java, intent).create().get()
        services[component.className] = service
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent))
    }

    /** Creates (once) and starts each service the app asked for (Robolectric only records them). */
    private fun startRequestedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component?.className ?: return
            val service = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service::class.java), intent).create().get()
            }
            service.onStartCommand(intent, 0, ++startId)
        }
    }

    /** The texts of every Compose node on screen, top to bottom, left to right. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun screenTexts(activity: Activity): List<String> {
        val nodes = mutableListOf<SemanticsNode>()
        fun find(view: View) {
            if (view is RootForTest) {
                view.measureAndLayoutForTest()
                nodes += view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))
        }
        find(activity.window.decorView)
        // A closed drawer stays composed beside the screen: only what lies on it counts.
        return nodes.filter { !it.isTransparent && it.boundsInRoot.right > 0f }
            .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            }
    }

    private fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(DeviceLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
