/*
 * Uploads one queued job through the engine, keeping the persisted record in TransferStore and the
 * live view in TransferCenter in step. For the job's lifetime, a pause gate is stored in
 * UploadService.gates and a child ticker refreshes the notification each second; both are removed
 * in finally. Success marks both stores done and posts a completion notice. Cancellation removes
 * the job from both and rethrows, while any other exception is saved as a retryable failure.
 */
package com.velrevik.drive.transfers

import androidx.core.app.NotificationManagerCompat
import com.velrevik.drive.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun UploadService.runOne(engine: UploadEngine, job: UploadService.Companion.Job, index: Int, batch: Int): Unit = coroutineScope {
    val mime = contentResolver.getType(job.uri) ?: "application/octet-stream"

    val gate = PauseGate()
    UploadService.gates[job.id] = gate
    // Refreshes the upload notification once a second while the transfer runs.
    val ticker: kotlinx.coroutines.Job = launch {
        while (true) {
            delay(1000)
            TransferCenter.tick(job.id)
            // A missing item skips this refresh but keeps the loop running.
            val item = TransferCenter.items.value.firstOrNull { it.id == job.id } ?: continue
            if (item.stage == TransferCenter.Stage.Active || item.stage == TransferCenter.Stage.Paused) {
                NotificationManagerCompat.from(this@runOne)
                    .notify(UploadService.NOTIF_ID, notification(item, index, batch))
            }
        }
    }
    try {
        // A zero or negative size throws with a message that the catch below matches to show the
        // read-file error.
        if (job.size <= 0) throw IllegalStateException("unreadable size")
        TransferStore.update(this@runOne, job.id) { it.copy(state = TransferStore.State.Active) }
        // Progress is forwarded only when more than 200 ms have passed since the last forward, so
        // a callback 150 ms after one is dropped.
        var lastProgress = 0L
        val itemId = engine.upload(
            name = job.name,
            size = job.size,
            mime = mime,
            parentId = job.parentId,
            openStream = { contentResolver.openInputStream(job.uri)!! },
            pause = gate,
            prior = job.prior,
            onSession = { uploadId, key ->
                TransferStore.update(this@runOne, job.id) { it.copy(uploadId = uploadId, key = key) }
            },
            onProgress = { sent, total ->
                val now = System.currentTimeMillis()
                if (now - lastProgress > 200) { lastProgress = now; TransferCenter.progress(job.id, sent, total) }
            },
        )
        // Forces full progress, since throttling may have dropped the final callback.
        TransferCenter.progress(job.id, job.size, job.size)
        TransferCenter.finish(job.id, true)
        TransferStore.update(this@runOne, job.id) { it.copy(state = TransferStore.State.Done, error = null) }
        TransferNotifications.uploadDone(this@runOne, job.name, job.parentId, itemId)
    } catch (e: CancellationException) {
        TransferCenter.remove(job.id)
        TransferStore.remove(this@runOne, job.id)
        // Rethrowing keeps the cancellation propagating to the caller.
        throw e
    } catch (e: Exception) {
        val msg = if (e.message?.contains("unreadable size") == true) getString(R.string.err_read_file)
            else e.message?.take(80) ?: getString(R.string.err_upload_failed)
        TransferStore.update(this@runOne, job.id) { it.copy(state = TransferStore.State.Failed, error = msg) }
        TransferCenter.fail(job.id, msg, canRetry = true)
        TransferNotifications.failed(this@runOne, getString(R.string.transfer_upload), job.name)
    } finally {
        // Without this, coroutineScope would wait forever on the ticker's endless loop.
        ticker.cancel()
        UploadService.gates.remove(job.id)
    }
}
