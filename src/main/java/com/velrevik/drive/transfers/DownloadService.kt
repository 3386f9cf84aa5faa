/*
 * Runs downloads one at a time inside an Android foreground service. onStartCommand turns either a
 * new-URL intent or a retry-id intent into a Job, adds it to the shared companion queue, registers
 * it with TransferCenter and TransferStore, and starts a drain if none is running. drain polls
 * jobs in order on the IO scope, runs each through runOne and waits for it, then on the main
 * thread either drains again or stops the service. The companion's cancel, pause and resume reach
 * a running job through the jobs and gates maps, keyed by job id.
 */
package com.velrevik.drive.transfers

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.velrevik.drive.R
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground download. Each job enqueued via [enqueue]; ONE can run at a
 * time — the [queue] drainer dispatches the next when the active finishes.
 */
class DownloadService : Service() {
    /**
     * SupervisorJob lets one download task be cancelled or fail without cancelling the drain
     * coroutine or later tasks in the same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read and written only on the main thread, in onStartCommand and the drain's final
     * withContext(Main) block, so at most one drain loop runs at a time.
     */
    private var running = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        TransferNotifications.ensureChannels(this)
        // Retry path: re-enqueue a persisted record by id
        intent?.getStringExtra(EXTRA_RETRY_ID)?.let { retryId ->
            // With the record gone (a cancelled transfer) nothing is queued, but a service started
            // in the foreground must still go there: the drain of an empty queue does and stops.
            val rec = TransferStore.get(this, retryId) ?: run { if (!running) { running = true; drain() }; return START_NOT_STICKY }
            val job = Job(rec.source, rec.name, rec.mime, rec.id)
            TransferStore.update(this, retryId) { it.copy(state = TransferStore.State.Queued, error = null) }
            queue.add(job)
            // Drops the old failed entry so TransferCenter holds a fresh Down item starting at
            // zero bytes.
            TransferCenter.remove(job.id)
            TransferCenter.start(job.id, job.name, 0L, TransferCenter.Direction.Down)
            if (!running) { running = true; drain() }
            return START_NOT_STICKY
        }
        val url = intent?.getStringExtra(EXTRA_URL) ?: return START_NOT_STICKY
        val name = intent.getStringExtra(EXTRA_NAME) ?: "download"
        val mime = intent.getStringExtra(EXTRA_MIME) ?: ""
        // The nanoTime suffix gives the same URL enqueued twice two distinct ids, so their
        // records, gates and cancels do not collide.
        val job = Job(url, name, mime, "down:$url:${System.nanoTime()}")
        queue.add(job)
        // Register with TransferCenter and persist the record
        TransferCenter.start(job.id, job.name, 0L, TransferCenter.Direction.Down)
        TransferStore.record(this, TransferStore.Record(
            id = job.id, direction = "down", name = job.name, size = 0L,
            mime = job.mime, source = url,
            createdAt = System.currentTimeMillis(),
        ))
        if (!running) {
            running = true
            drain()
        }
        return START_NOT_STICKY
    }

    /** Sequentially drain the queue until empty, then stop the service. */
    private fun drain() {
        // Placeholder foreground notification; the ticker replaces it with progress.
        startForeground(NOTIF_ID, TransferNotifications.progress(this, "Downloading…", 0L, 0L, 0L, null, false).build())
        scope.launch {
            val engine = DownloadEngine(this@DownloadService)
            while (true) {
                val job = queue.poll() ?: break
                // Skip jobs cancelled before they started
                if (TransferCenter.isCancelled(job.id)) {
                    TransferCenter.remove(job.id)
                    continue
                }
                // Launched in the service scope rather than as a child of this loop, so cancelling
                // it through jobs ends only this download; join then returns and the loop moves on
                // to the next job.
                val task = scope.launch { runOne(engine, job) }
                jobs[job.id] = task
                task.join()
                jobs.remove(job.id)
            }
            // Decided on the main thread, where onStartCommand runs: a job it queued after the last
            // poll (seeing running still true) is drained, not left behind.
            withContext(Dispatchers.Main) {
                // drain posts startForeground again and launches a new loop, while running stays
                // true.
                if (queue.isNotEmpty()) return@withContext drain()
                stopForeground(STOP_FOREGROUND_REMOVE)
                running = false
                stopSelf()
            }
        }
    }

    private suspend fun runOne(engine: DownloadEngine, job: Job) {
        coroutineScope {
            val gate = PauseGate()
            gates[job.id] = gate
            var lastEmit = 0L
            // Independent 1000 ms foreground progress heartbeat
            val tickJob = launch {
                while (true) {
                    // delay is a suspension point, so cancelling tickJob in the finally block ends
                    // this loop.
                    kotlinx.coroutines.delay(TICK_MS)
                    TransferCenter.tick(job.id)
                    // The item may already be gone, for example after a cancel removed it; the
                    // ticker then skips this tick.
                    val item = TransferCenter.items.value.find { it.id == job.id } ?: continue
                    if (item.stage == TransferCenter.Stage.Active || item.stage == TransferCenter.Stage.Paused) {
                        androidx.core.app.NotificationManagerCompat.from(this@DownloadService).notify(NOTIF_ID, TransferNotifications.progress(this@DownloadService, item, getString(R.string.notif_downloading, job.name)).build())
                    }
                }
            }
            try {
                TransferStore.update(this@DownloadService, job.id) { it.copy(state = TransferStore.State.Active) }
                val uri = engine.download(
                    url = job.url,
                    fileName = job.name,
                    mime = job.mime,
                    pause = gate,
                    onProgress = { downloaded, total ->
                        val now = System.currentTimeMillis()
                        if (now - lastEmit > 200) {
                            lastEmit = now
                            TransferCenter.progress(job.id, downloaded, total)
                        }
                    },
                )
                TransferCenter.finish(job.id, true)
                // Persist Done
                val finalSize = TransferCenter.items.value.find { it.id == job.id }?.total ?: 0L
                TransferStore.update(this@DownloadService, job.id) { it.copy(size = finalSize, state = TransferStore.State.Done) }
                TransferNotifications.downloadDone(this@DownloadService, job.name, uri, job.mime)
            } catch (ce: kotlinx.coroutines.CancellationException) {
                TransferCenter.remove(job.id)
                TransferStore.remove(this@DownloadService, job.id)
                throw ce
            } catch (e: Exception) {
                // The message is cut to 80 characters. The string resource is used when the
                // exception has no message.
                val msg = e.message?.take(80) ?: getString(R.string.err_download_failed)
                // Persist Failed (retryable)
                TransferStore.update(this@DownloadService, job.id) { it.copy(state = TransferStore.State.Failed, error = msg) }
                TransferCenter.fail(job.id, msg, true)
                TransferNotifications.failed(this@DownloadService, getString(R.string.action_download), job.name)
            } finally {
                // Runs on success, failure and cancel. coroutineScope waits for its children, so
                // runOne could not return while the ticker was still alive.
                tickJob.cancel()
                gates.remove(job.id)
            }
        }
    }

    override fun onDestroy() {
        // Cancels every download task still running, and each one takes the cancellation path that
        // removes its record.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_MIME = "mime"
        private const val EXTRA_RETRY_ID = "retry_id"
        private const val NOTIF_ID = 4002
        private const val TICK_MS = 1000L

        // Queue + cancellation registries
        private val queue = ConcurrentLinkedQueue<Job>()
        private val jobs = ConcurrentHashMap<String, kotlinx.coroutines.Job>()
        private val gates = ConcurrentHashMap<String, PauseGate>()

        private data class Job(val url: String, val name: String, val mime: String, val id: String)

        fun enqueue(ctx: Context, url: String, name: String, mime: String) {
            ctx.startForegroundService(
                Intent(ctx, DownloadService::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_NAME, name)
                    .putExtra(EXTRA_MIME, mime),
            )
        }

        // Drops the job from store, queue and registries and cancels it if running
        fun cancel(ctx: Context, id: String) {
            TransferStore.remove(ctx, id)
            // Marks the id so that a job the drain loop has already polled but not yet started is
            // skipped.
            TransferCenter.cancel(id)
            // Covers a job that is still waiting in the queue.
            queue.removeAll { it.id == id }
            gates.remove(id)?.resume() // wake paused so the coroutine can die
            jobs.remove(id)?.cancel()
            TransferCenter.remove(id)
        }

        // Re-runs a persisted transfer by id
        fun retry(ctx: Context, id: String) {
            ctx.startForegroundService(
                Intent(ctx, DownloadService::class.java).putExtra(EXTRA_RETRY_ID, id),
            )
        }

        /**
         * Both pause and resume act only while a job is running, because its gate exists only
         * inside runOne. For a queued or unknown id they do nothing.
         */
        fun pause(id: String) { gates[id]?.let { it.pause(); TransferCenter.setStage(id, TransferCenter.Stage.Paused) } }
        fun resume(id: String) { gates[id]?.let { it.resume(); TransferCenter.setStage(id, TransferCenter.Stage.Active) } }
    }
}
