package com.velrevik.drive.transfers

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import com.velrevik.drive.R
import com.velrevik.drive.data.DriveSession
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground upload, the twin of [DownloadService]: jobs from [enqueue] and [retry] run one at a
 * time through [runOne].
 */
class UploadService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var running = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        TransferNotifications.ensureChannels(this)
        intent?.getStringExtra(EXTRA_RETRY_ID)?.let { retryId ->
            // With the record gone (a cancelled transfer) nothing is queued, but a service started
            // in the foreground must still go there: the drain of an empty queue does and stops.
            val rec = TransferStore.get(this, retryId) ?: run { if (!running) { running = true; drain() }; return START_NOT_STICKY }
            // A stored session is handed on, so the server is asked to resume it.
            val prior = if (rec.uploadId != null && rec.key != null) UploadEngine.PriorSession(rec.uploadId, rec.key) else null
            val job = Job(Uri.parse(rec.source), rec.name, rec.size, rec.parentId, rec.id, prior)
            TransferStore.update(this, retryId) { it.copy(state = TransferStore.State.Queued, error = null) }
            queue.add(job)
            TransferCenter.remove(job.id)
            TransferCenter.start(job.id, job.name, job.size, TransferCenter.Direction.Up, job.parentId)
            if (!running) { running = true; drain() }
            return START_NOT_STICKY
        }
        val uris = intent?.getParcelableArrayListExtra<Uri>(EXTRA_URIS) ?: return START_NOT_STICKY
        val parentId = intent.getLongExtra(EXTRA_PARENT, -1L).takeIf { it > 0 }
        uris.forEach { uri ->
            val (name, size) = describe(uri)
            val job = Job(uri, name, size, parentId, "up:$uri:${System.nanoTime()}")
            queue.add(job)
            TransferCenter.start(job.id, name, size, TransferCenter.Direction.Up, parentId)
            TransferStore.record(this, TransferStore.Record(
                id = job.id, direction = "up", name = name, size = size,
                mime = contentResolver.getType(uri) ?: "", source = uri.toString(),
                parentId = parentId, createdAt = System.currentTimeMillis(),
            ))
        }
        if (!running) { running = true; drain() }
        return START_NOT_STICKY
    }

    /** Runs the queue one job at a time, counting the batch for the notification, then stops. */
    private fun drain() {
        startForeground(NOTIF_ID, TransferNotifications.progress(this, getString(R.string.notif_uploading_files), 0L, 0L, 0L, null, false).build())
        scope.launch {
            val engine = UploadEngine { DriveSession.currentToken().orEmpty() }
            var index = 0
            while (true) {
                val job = queue.poll() ?: break
                if (TransferCenter.isCancelled(job.id)) {
                    TransferCenter.remove(job.id)
                    continue
                }
                index++
                val batch = index + queue.size
                // On the service scope, so cancelling one entry ends only that upload.
                val task = scope.launch { runOne(engine, job, index, batch) }
                jobs[job.id] = task
                task.join()
                jobs.remove(job.id)
            }
            // Decided on the main thread, where onStartCommand runs: a job it queued after the last
            // poll (seeing running still true) is uploaded, not left behind.
            withContext(Dispatchers.Main) {
                if (queue.isNotEmpty()) return@withContext drain()
                stopForeground(STOP_FOREGROUND_REMOVE)
                running = false
                stopSelf()
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_URIS = "uris"
        private const val EXTRA_PARENT = "parent_id"
        private const val EXTRA_RETRY_ID = "retry_id"
        internal const val NOTIF_ID = 4001

        private val queue = ConcurrentLinkedQueue<Job>()
        private val jobs = ConcurrentHashMap<String, kotlinx.coroutines.Job>()
        val gates = ConcurrentHashMap<String, PauseGate>()

        data class Job(
            val uri: Uri,
            val name: String,
            val size: Long,
            val parentId: Long?,
            val id: String,
            val prior: UploadEngine.PriorSession? = null,
        )

        fun enqueue(context: Context, uris: List<Uri>, parentId: Long?) {
            context.startForegroundService(
                Intent(context, UploadService::class.java)
                    .putParcelableArrayListExtra(EXTRA_URIS, ArrayList(uris))
                    .putExtra(EXTRA_PARENT, parentId ?: -1L),
            )
        }

        fun retry(context: Context, id: String) {
            context.startForegroundService(Intent(context, UploadService::class.java).putExtra(EXTRA_RETRY_ID, id))
        }

        fun cancel(context: Context, id: String) {
            TransferStore.remove(context, id)
            TransferCenter.cancel(id)
            queue.removeAll { it.id == id }
            gates.remove(id)?.resume()
            jobs.remove(id)?.cancel()
            TransferCenter.remove(id)
        }

        fun pause(id: String) { gates[id]?.let { it.pause(); TransferCenter.setStage(id, TransferCenter.Stage.Paused) } }
        fun resume(id: String) { gates[id]?.let { it.resume(); TransferCenter.setStage(id, TransferCenter.Stage.Active) } }
    }
}
