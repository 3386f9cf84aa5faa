/*
 * Checks the transfer layer's rules without the UI: TransferCenter's rate warm-up and progress
 * that never drops, TransferStore's pruning of ended records, TransferFormat's status lines, and
 * UploadEngine.putPart carrying on through pauses. TransferCenter and TransferStore are
 * process-wide objects, so each test uses its own ids, and every record sweepInterrupted returns
 * is removed before and after each test. The last test starts a DriveStubServer and points the app
 * at it through the velrevik.server system property, then clears that property again.
 */
package com.velrevik.drive.transfers

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.drive.R
import com.velrevik.drive.transfers.TransferCenter.Stage
import com.velrevik.drive.transfers.TransferStore.State
import com.velrevik.stubs.DriveStubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The rules transfers rest on: rate warm-up, monotonic progress, store pruning, status lines, pausing a part. */
@RunWith(AndroidJUnit4::class)
class TransferRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * single throws when no entry or more than one entry has this id, so a dropped or duplicated
     * entry fails the test at once.
     */
    private fun item(id: String) = TransferCenter.items.value.single { it.id == id }

    // The store's cache lives as long as the JVM: later tests start the app with none of these.
    @Before @After fun forgetRecords() = TransferStore.sweepInterrupted(app).forEach { TransferStore.remove(app, it.id) }

    /**
     * The 1,000,000-byte report is the first sample. After 2.1 s the count jumps to 3,000,000, and
     * the lower report that follows must leave sent there.
     */
    @Test fun center_rateWaitsOutTheWarmUp_andProgressNeverGoesBack() {
        TransferCenter.start("r", "r.bin", 10_000_000, TransferCenter.Direction.Up)
        TransferCenter.progress("r", 1_000_000)
        Thread.sleep(2_100)
        TransferCenter.progress("r", 3_000_000)
        TransferCenter.progress("r", 2_000_000)
        assertEquals(3_000_000, item("r").sent)
        // The samples span two seconds already, but the warm-up lasts five.
        assertFalse(item("r").rateKnown)
        Thread.sleep(3_000)
        // tick updates the rate without new bytes, so rateKnown turns true only because the
        // warm-up has now passed.
        TransferCenter.tick("r")
        assertTrue(item("r").rateKnown)
        // 2,000,000 bytes over about 5.1 s.
        assertTrue(item("r").bytesPerSec in 350_000..450_000)
        // Pausing and resuming starts a new warm-up, so the first progress after resuming leaves
        // the rate unknown again.
        TransferCenter.setStage("r", Stage.Paused)
        TransferCenter.setStage("r", Stage.Active)
        TransferCenter.progress("r", 4_000_000)
        assertFalse(item("r").rateKnown)
        // The entry would otherwise stay in TransferCenter for the rest of the JVM.
        TransferCenter.remove("r")
    }

    @Test fun store_prunesTheOldestEndedRecordsOverTheCap_keepingRunningOnes() {
        // createdAt equals the index, so t0 is the oldest record and t61 the newest.
        fun record(i: Int, state: State) = TransferStore.record(app, TransferStore.Record(
            id = "t$i", direction = "up", name = "f$i", size = 1, mime = "", source = "", state = state, createdAt = i.toLong(),
        ))
        // t0 is the oldest record but still Active, so pruning must pass over it.
        record(0, State.Active)
        (1..61).forEach { record(it, State.Done) }
        // 62 records go in; the expected result is that only t1 and t2, the two oldest ended ones,
        // are dropped, which leaves 60.
        assertNotNull(TransferStore.get(app, "t0"))
        assertNull(TransferStore.get(app, "t1"))
        assertNull(TransferStore.get(app, "t2"))
        assertNotNull(TransferStore.get(app, "t3"))
    }

    @Test fun format_linesShowTheSizeAndOnlyWhatIsKnown() {
        val size = app.getString(R.string.transfer_size_of, "1.0 MB", "2.0 MB")
        // 1 MiB of 2 MiB is sent at 512 KiB/s, so the remaining 1 MiB takes 2 s: hence "512 KB/s ·
        // 2s".
        val moving = TransferCenter.Item("f", "f", total = 2L shl 20, sent = 1L shl 20, bytesPerSec = 512 * 1024, rateKnown = true)
        assertEquals("$size · 512 KB/s · 2s", TransferFormat.line(app, moving))
        // Once the entry is paused, the line shows the paused state in place of the rate and time
        // left. An unknown rate shows "starting", and a known rate of zero shows "waiting for
        // network".
        assertEquals("$size · ${app.getString(R.string.state_paused)}", TransferFormat.line(app, moving.copy(stage = Stage.Paused)))
        assertEquals("$size · ${app.getString(R.string.state_starting)}", TransferFormat.line(app, moving.copy(rateKnown = false)))
        assertEquals("$size · ${app.getString(R.string.state_waiting_network)}", TransferFormat.line(app, moving.copy(bytesPerSec = 0)))
        // An ended entry (restored, or ended before any rate reading) shows only its size.
        assertEquals(size, TransferFormat.line(app, moving.copy(stage = Stage.Failed, rateKnown = false)))
        // 1,572,864 bytes is 1.5 × 1,048,576, so it prints as 1.5 MB, and 125 comes out as "2m".
        assertEquals("1.5 MB · 2m", TransferFormat.line(app, 1_572_864, -1, 0, 125))
        // 3 shl 29 is 1,610,612,736 bytes, which is 1.5 × 2^30 and is shown with two decimals.
        assertEquals("1.50 GB", TransferFormat.bytes(3L shl 29))
        // 5400 s is 90 minutes, which is 1.5 h.
        assertEquals("1.5h", TransferFormat.eta(5400))
    }

    @Test fun pausesWhileAPartIsSent_useUpNoAttempts() {
        val server = DriveStubServer().start()
        System.setProperty("velrevik.server", server.baseUrl)
        try {
            // The engine authenticates with the first seeded user's token.
            val engine = UploadEngine { server.users[0].token }
            val bytes = ByteArray(1 shl 20)
            val gate = PauseGate()
            var pauses = 0
            runBlocking(Dispatchers.IO) {
                // Plans a 1 MiB upload; only the presigned URL for part 1 is used below.
                val plan = engine.plan("p.bin", bytes.size.toLong(), "application/octet-stream", null, null)
                // One pause more than putPart has attempts, each while the body is on its way.
                val part = engine.putPart(plan.presigned.getValue(1), bytes, "application/octet-stream", 1, gate) { sent ->
                    if (sent in 1 until bytes.size && pauses < 5) {
                        pauses++
                        gate.pause()
                        // The resume runs in a child coroutine 20 ms later. For those 20 ms
                        // putPart finds the gate closed, and the test expects it to wait there
                        // without spending an attempt.
                        launch { delay(20); gate.resume() }
                    }
                }
                assertEquals(5, pauses)
                // Part 1 was stored exactly once, although the body was interrupted five times.
                assertEquals(listOf(1), server.partsStored.toList())
                assertEquals(1, part.partNumber)
            }
        } finally {
            server.stop()
            // Later tests must not reach a server that has already stopped.
            System.clearProperty("velrevik.server")
        }
    }
}
