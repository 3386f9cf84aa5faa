/*
 * Drives uploads and downloads end to end through DriveHarness: the UI, UploadService and
 * DownloadService, TransferCenter and a DriveStubServer. Robolectric only records service starts,
 * so runServices builds and starts each requested service; tests call it after every step that
 * enqueues work and then poll with until. Shared files come from the SharedFiles provider, whose
 * URI carries the size and the name, with byte streams supplied per URI through the shadow content
 * resolver. HeldStream can stop a first read at a chosen offset, so a test can pause, cancel or
 * break a transfer halfway. TransferCenter and TransferStore outlive each test, so both are
 * emptied before and after it.
 */
package com.velrevik.drive.transfers

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.velrevik.drive.MainActivity
import com.velrevik.drive.R
import com.velrevik.drive.data.DriveSession
import com.velrevik.drive.testing.DriveHarness
import com.velrevik.drive.transfers.TransferCenter.Stage
import com.velrevik.stubs.ServicesAppStandIn
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 8 and 9 against the stand-in; the services are started as Android would start them. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w320dp-h1600dp")
class TransfersTest {

    @get:Rule val drive = DriveHarness()
    private val app get() = drive.app
    /**
     * The seeded folder named Documents; the !! fails the test if the seed lacks it.
     */
    private val documents get() = drive.server.findItem("Documents")!!
    /**
     * Counts start ids across all services, so each startCommand gets a new one.
     */
    private var started = 0

    @Before fun provider() {
        // Registers SharedFiles under its authority, so the app's name and size queries for shared
        // URIs reach it.
        Robolectric.setupContentProvider(SharedFiles::class.java, SharedFiles.AUTHORITY)
    }

    // TransferCenter and the store's cache live as long as the JVM, like the app's process.
    @Before @After fun forgetTransfers() {
        TransferStore.sweepInterrupted(app).forEach { TransferStore.remove(app, it.id) }
        TransferCenter.items.value.forEach { TransferCenter.remove(it.id) }
    }

    /** Creates and starts each service the app asked for. */
    private fun runServices() {
        // The queue is read again after each start, so a start request recorded while a service
        // runs is handled in the same call.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            // Every request builds a new service instance and delivers the intent to it.
            Robolectric.buildService(cls, intent).create().startCommand(0, ++started)
        }
    }

    /**
     * Null until the transfer shows up in TransferCenter; callers poll for it.
     */
    private fun entry(name: String) = TransferCenter.items.value.firstOrNull { it.name == name }

    /**
     * Each wait gives up after 20 s.
     */
    private fun until(what: String, check: () -> Boolean) = drive.waitUntil(what, 20_000, check)

    /**
     * True once the server holds an item of that name under the given parent id (null included)
     * with exactly these bytes, and the center marks its entry Done.
     */
    private fun landed(name: String, parent: Long?, bytes: ByteArray) = until("$name uploaded whole") {
        drive.server.findItem(name)?.let { it.parentId == parent && drive.server.bytes(it).contentEquals(bytes) } == true &&
            entry(name)?.stage == Stage.Done
    }

    /** [bytes] shared by another app; the first read stops at [holdAt] and runs [hold] there once. */
    private fun shared(name: String, bytes: ByteArray, holdAt: Int = -1, hold: () -> Unit = {}): Uri {
        // The first path segment is the size and the last is the name, which is what
        // SharedFiles.query reads back.
        val uri = Uri.parse("content://${SharedFiles.AUTHORITY}/${bytes.size}/$name")
        var opened = 0
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) {
            // Only the first open of a URI gets a HeldStream, and only when holdAt is 0 or more. A
            // later open, such as a retry reading the source again, gets the plain bytes.
            if (opened++ > 0 || holdAt < 0) ByteArrayInputStream(bytes) else HeldStream(bytes, holdAt, hold)
        }
        return uri
    }

    /**
     * Signs the first seeded user in directly, without going through the UI.
     */
    private fun signIn() = DriveSession.start(drive.users[0].email, drive.users[0].token, app)

    @Test fun pickedFileJustOver15MiB_landsWholeInTheOpenFolder_inTwoParts() {
        // One full chunk plus 4096 bytes makes exactly two parts.
        val data = bytes(UploadEngine.CHUNK + 4096)
        val uri = shared("big.bin", data)
        drive.launchSignedIn()
        drive.click("Documents")
        drive.waitForText("Reports")
        drive.compose.onNodeWithContentDescription("Create").performClick()
        drive.click(drive.string(R.string.action_upload_files))
        // The upload action starts a picker for a result; answering it with the shared URI stands
        // for the user's choice.
        val picker = shadowOf(drive.activity).nextStartedActivityForResult
        shadowOf(drive.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        drive.idle()
        runServices()
        landed("big.bin", documents.id, data)
        // Sorted, so the order in which the parts reach the server does not matter.
        assertEquals(listOf(1, 2), drive.server.partsStored.sorted())
        drive.waitForText("big.bin")
    }

    @Test fun fileSharedIntoTheApp_uploadsOnceIntoTheOpenFolder() {
        val data = bytes(3000)
        // Shared as the app starts, before anyone signed in; the activity is recreated (as applying
        // the account's language does) before the upload starts and again after it.
        drive.installServices(signedIn = emptyList())
        // The share arrives at launch while no account is signed in, so the upload can only start
        // after the sign-in below.
        drive.launch(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, shared("first.txt", data)))
        ServicesAppStandIn.signIn(drive.users[0])
        drive.scenario!!.recreate()
        drive.waitForBrowser()
        runServices()
        landed("first.txt", null, data)
        drive.scenario!!.recreate()
        drive.waitForBrowser()
        drive.waitForText("first.txt")
        // No start request is left after the second recreate, so the share was not enqueued again.
        assertNull(shadowOf(app).peekNextStartedService())

        // Shared while the app runs: into the folder open then.
        drive.click("Photos")
        drive.waitForText("sunset.png")
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, shared("note.txt", data))
        // Hands the share to the running activity through onNewIntent, as a share into a running
        // app arrives.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(drive.activity, send)
        drive.idle()
        runServices()
        // The file must land in Photos, the folder open when it was shared.
        landed("note.txt", drive.server.findItem("Photos")!!.id, data)
        drive.waitForText("note.txt")
    }

    @Test fun download_endsInDownloadsSkyvault_byteEqual_ranged() {
        drive.launchSignedIn()
        drive.longPress("readme.txt")
        drive.click(drive.string(R.string.action_download))
        // Chooses, inside the dialog, the clickable option whose text is the app's name.
        drive.compose.onNode(hasText(drive.string(R.string.app_name)) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        runServices()
        until("downloaded") { entry("readme.txt")?.stage == Stage.Done }
        // The single notification whose text is the downloaded state; its content intent holds the
        // saved file's URI.
        val done = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getString("android.text") == drive.string(R.string.state_downloaded) }
        val uri = shadowOf(done.contentIntent).savedIntent.data!!
        // Reads the file's relative path from MediaStore.
        val folder = app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        assertEquals("Download/Skyvault", folder)
        assertArrayEquals(drive.server.bytes(drive.server.findItem("readme.txt")!!), app.contentResolver.openInputStream(uri)!!.readBytes())
        // Requests with ranges show that the file was fetched in ranges.
        assertTrue(drive.server.rangesAsked.isNotEmpty())
    }

    @Test fun download_showsProgressAsBytesArrive_andPauseHoldsThem() {
        val data = bytes(12 shl 20)
        val go = CountDownLatch(1)
        // A slow link: each ranged answer stops after 1 MiB until let go.
        drive.server.holdFiles = (1L shl 20) to go
        // Enqueues straight from a blob URL, without the UI.
        DownloadService.enqueue(app, "${drive.server.baseUrl}/files/${drive.server.putBlob(data)}", "big.bin", "")
        runServices()
        until("progress before the end") { (entry("big.bin")?.sent ?: 0) > 0 }
        val id = entry("big.bin")!!.id
        // Paused before the latch opens, so the held responses are released while the transfer is
        // paused.
        DownloadService.pause(id)
        go.countDown()
        Thread.sleep(500)
        // Two readings 500 ms apart must match, showing no bytes are written while paused.
        val held = entry("big.bin")!!.sent
        Thread.sleep(500)
        assertEquals(held, entry("big.bin")!!.sent)
        // The transfer is still paused and short of the full 12 MiB.
        assertTrue(entry("big.bin")!!.stage == Stage.Paused && held < data.size)
        DownloadService.resume(id)
        until("downloaded") { entry("big.bin")?.stage == Stage.Done }
    }

    @Test fun download_whoseRangesComeBackShort_failsInsteadOfEndingWithHoles() {
        // Every ranged answer is cut to 1 MiB, so the ranges never cover the file and the download
        // must fail.
        drive.server.rangeCap = 1L shl 20
        DownloadService.enqueue(app, "${drive.server.baseUrl}/files/${drive.server.putBlob(bytes(12 shl 20))}", "short.bin", "")
        runServices()
        until("failed") { entry("short.bin")?.stage == Stage.Failed }
    }

    @Test fun download_ofAFileGoneFromTheServer_failsWithItsStatus() {
        DownloadService.enqueue(app, "${drive.server.baseUrl}/files/gone", "gone.bin", "")
        runServices()
        until("failed") { entry("gone.bin")?.stage == Stage.Failed }
        // The error shown is the status of the missing file's response.
        assertEquals("HTTP 404", entry("gone.bin")!!.error)
    }

    @Test fun retryOfACancelledDownload_stillPutsTheServiceInTheForeground() {
        // The store was emptied before the test, so no record exists for this id.
        DownloadService.retry(app, "down:cancelled")
        // Runs the requested service by hand with start id 1 and keeps the instance to inspect.
        val service = Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // Its id stays once the drain of the empty queue has left the foreground again.
        assertNotEquals(0, shadowOf(service).lastForegroundNotificationId)
    }

    /** Enqueues [name] as the picker does and waits until its read stops at 1 MiB; [go] lets it on. */
    private fun enqueueHeld(name: String, data: ByteArray, go: CountDownLatch): String {
        val reached = CountDownLatch(1)
        // reached opens when the first read stops at 1 MiB, and the hold then blocks the reading
        // thread until go opens.
        val uri = shared(name, data, holdAt = 1 shl 20) { reached.countDown(); go.await() }
        signIn()
        UploadService.enqueue(app, listOf(uri), documents.id)
        runServices()
        // Fails if the read does not reach 1 MiB within 10 s.
        assertTrue(reached.await(10, TimeUnit.SECONDS))
        return entry(name)!!.id
    }

    @Test fun pauseThenResume_completes() {
        val data = bytes(2 shl 20)
        val go = CountDownLatch(1)
        val id = enqueueHeld("paused.bin", data, go)
        // The pause arrives while the read is blocked. Once released, the upload must stay paused
        // for at least 300 ms without storing any part.
        UploadService.pause(id)
        go.countDown()
        Thread.sleep(300)
        assertEquals(Stage.Paused, entry("paused.bin")!!.stage)
        assertTrue(drive.server.partsStored.isEmpty())
        UploadService.resume(id)
        landed("paused.bin", documents.id, data)
    }

    @Test fun cancel_removesTheEntry_andNothingLands() {
        val go = CountDownLatch(1)
        val id = enqueueHeld("dropped.bin", bytes(2 shl 20), go)
        // Cancelling while the read is blocked must remove the entry and its stored record at
        // once, which is checked right after the read is let go.
        UploadService.cancel(app, id)
        go.countDown()
        assertNull(entry("dropped.bin"))
        assertNull(TransferStore.get(app, id))
        // Gives a read that carried on 500 ms to send something before the server is checked.
        Thread.sleep(500)
        assertNull(drive.server.findItem("dropped.bin"))
        assertTrue(drive.server.partsStored.isEmpty())
    }

    @Test fun failedUploadRetried_resumesItsSession_sendingOnlyTheMissingPart() {
        val data = bytes(UploadEngine.CHUNK + 4096)
        // The source breaks once part 1 is on the server.
        val uri = shared("flaky.bin", data, holdAt = UploadEngine.CHUNK) {
            val end = System.currentTimeMillis() + 10_000
            while (1 !in drive.server.partsStored && System.currentTimeMillis() < end) Thread.sleep(10)
            throw IOException("source went away")
        }
        signIn()
        UploadService.enqueue(app, listOf(uri), documents.id)
        runServices()
        until("failed") { entry("flaky.bin")?.stage == Stage.Failed }
        val failed = entry("flaky.bin")!!
        assertTrue(failed.canRetry)
        // Cleared, so that only parts sent by the retry are counted.
        drive.server.partsStored.clear()
        UploadService.retry(app, failed.id)
        runServices()
        landed("flaky.bin", documents.id, data)
        // Only part 2 goes up, which shows the retry reused the session that already held part 1.
        assertEquals(listOf(2), drive.server.partsStored.toList())
    }

    @Test fun restart_listsAnInterruptedTransferAsFailedAndRetryable() {
        // An Active record already present at launch looks like a transfer cut off when the
        // process ended.
        TransferStore.record(app, TransferStore.Record(
            id = "up:cut", direction = "up", name = "cut.bin", size = 10, mime = "",
            source = "content://${SharedFiles.AUTHORITY}/10/cut.bin", state = TransferStore.State.Active, createdAt = 1,
        ))
        drive.launchSignedIn()
        val cut = entry("cut.bin")!!
        assertEquals(Stage.Failed, cut.stage)
        // The entry carries the store's INTERRUPTED error and can be retried.
        assertEquals(TransferStore.INTERRUPTED, cut.error)
        assertTrue(cut.canRetry)
        drive.waitForText(drive.string(R.string.err_transfer_failed))
    }
}

/**
 * A repeatable pattern: the byte at index i is (i*31 + i/4099) cut to a byte. For example, index 5
 * gives 155, which is stored as -101.
 */
private fun bytes(size: Int) = ByteArray(size) { (it * 31 + it / 4099).toByte() }

/** Reads [bytes], running [hold] once on reaching [holdAt]. */
private class HeldStream(private val bytes: ByteArray, private val holdAt: Int, private val hold: () -> Unit) : InputStream() {
    /**
     * pos is the next offset to hand out; held records that hold has already run.
     */
    private var pos = 0
    private var held = false

    /**
     * Goes through the array read and masks to 0..255, so a byte such as -101 is not taken for end
     * of stream.
     */
    override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xFF }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        // A read can start exactly at holdAt only because the clamp below never lets a read cross
        // it. If hold throws, the exception reaches the reader.
        if (pos == holdAt && !held) { held = true; hold() }
        if (pos >= bytes.size) return -1
        // Example: with holdAt 1,048,576, pos 1,040,000 and len 65,536, n is min(65,536, rest,
        // 8,576) = 8,576, so this read ends exactly at holdAt.
        val n = minOf(len, bytes.size - pos, if (pos < holdAt) holdAt - pos else Int.MAX_VALUE)
        System.arraycopy(bytes, pos, b, off, n)
        pos += n
        return n
    }
}

/** Another app's provider: content://AUTHORITY/SIZE/NAME names a file of SIZE bytes. */
class SharedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the projection and selection and always returns one row: the name is the last path
     * segment and the size is the first segment, parsed as a number, which throws if it is not
     * one.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .apply { addRow(arrayOf(uri.lastPathSegment, uri.pathSegments[0].toLong())) }
    override fun getType(uri: Uri) = "application/octet-stream"
    /**
     * Writes are ignored: there is no insert, delete or update.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /**
         * Used both when the provider is registered and when shared URIs are built, so the two
         * always match.
         */
        const val AUTHORITY = "com.example.files"
    }
}
