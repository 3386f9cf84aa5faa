package com.velrevik.drive.transfers

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.prepareGet
import io.ktor.client.request.head
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class DownloadEngine(private val context: Context) {

    private val client = HttpClient(OkHttp) {
        // Non-2xx responses do not throw here.
        expectSuccess = false
        install(HttpTimeout) { connectTimeoutMillis = 20_000; requestTimeoutMillis = 3_600_000 }
    }

    /**
     * Downloads [url] into Downloads/Skyvault via MediaStore, staging it in a temp file in the cache directory.
     * Uses parallel ranged connections when the server supports Range, falling back
     * to a single stream otherwise. [onProgress] receives (downloaded, total).
     */
    suspend fun download(
        url: String,
        fileName: String,
        mime: String,
        pause: PauseGate = PauseGate(),
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): Uri = withContext(Dispatchers.IO) {
        val head = client.head(url)
        // -1 when the server sends no usable Content-Length; onProgress then receives -1 as total.
        val total = head.headers[HttpHeaders.ContentLength]?.toLongOrNull() ?: -1L
        val supportsRanges = head.headers[HttpHeaders.AcceptRanges]?.contains("bytes") == true

        // Write into a private temp file first, then move to Downloads via MediaStore.
        val tmpDir = File(context.cacheDir, "downloads").also { it.mkdirs() }
        val tmp = File(tmpDir, sanitize(fileName) + ".part")

        // Ranged download needs both a known length and "Accept-Ranges: bytes".
        if (total <= 0 || !supportsRanges) {
            // Single-stream fallback.
            // prepareGet/execute streams the body as it arrives; get would hold all of it first.
            FileOutputStream(tmp).use { out ->
                client.prepareGet(url).execute { resp ->
                    // An error answer's body is no part of the file.
                    if (!resp.status.isSuccess()) error("HTTP ${resp.status.value}")
                    val ch = resp.bodyAsChannel()
                    val buf = ByteArray(256 * 1024)
                    var done = 0L
                    while (true) {
                        pause.await()
                        val n = ch.readAvailable(buf, 0, buf.size)
                        if (n == -1) break
                        out.write(buf, 0, n)
                        done += n
                        onProgress(done, total)
                    }
                }
            }
        } else {
            downloadRanged(url, tmp, total, pause, onProgress)
        }

        val uri = publish(tmp, fileName, mime)
        // Reached only after publish succeeds, so the .part file stays if publishing throws.
        tmp.delete()
        uri
    }

    private suspend fun downloadRanged(
        url: String,
        tmp: File,
        total: Long,
        pause: PauseGate,
        onProgress: (Long, Long) -> Unit,
    ) {
        // Connection count is ceil(total / MIN_SEGMENT) capped at MAX_CONNECTIONS, never below 1.
        // A 10 MiB file gives 3 connections with segment = 3,495,253 bytes.
        val connections = minOf(MAX_CONNECTIONS, ((MIN_SEGMENT - 1 + total) / MIN_SEGMENT).toInt()).coerceAtLeast(1)
        val segment = total / connections

        // Sizing the file up front lets segments seek and write in any order; a resume with the
        // same total keeps the bytes already written.
        RandomAccessFile(tmp, "rw").use { it.setLength(total) }
        val stateFile = File(tmp.parentFile, tmp.name + ".state") // persists per-segment progress
        val done = LongArray(connections)
        // The state holds one byte count per segment; extra entries are ignored and unparseable
        // ones count as 0.
        if (stateFile.exists()) stateFile.readText().split(',').forEachIndexed { i, v ->
            if (i < connections) done[i] = v.toLongOrNull() ?: 0
        }

        // At most 16 segment requests run at once; the rest wait for a permit.
        val gate = Semaphore(connections.coerceAtMost(16))
        coroutineScope {
            (0 until connections).map { i ->
                async {
                    gate.withPermit {
                        // The last segment runs to total - 1 and takes the division remainder; in
                        // the 10 MiB case it covers 3,495,254 bytes.
                        val end = if (i == connections - 1) total - 1 else (i + 1) * segment - 1
                        while (true) {
                            pause.await()
                            // done[i] counts bytes already written in segment i, so a resumed
                            // request starts just past them.
                            val start = i * segment + done[i]
                            // segment already complete
                            if (start > end) break
                            var paused = false
                            client.prepareGet(url) { header(HttpHeaders.Range, "bytes=$start-$end") }.execute { resp ->
                                // Only a 206 holds just the asked range; a whole body (200) or an
                                // error answer written at this offset would corrupt the file.
                                if (resp.status != HttpStatusCode.PartialContent) error("HTTP ${resp.status.value}")
                                RandomAccessFile(tmp, "rw").use { raf ->
                                    raf.seek(start)
                                    val ch = resp.bodyAsChannel()
                                    val buf = ByteArray(256 * 1024)
                                    while (true) {
                                        // drop this connection on pause; the rest is re-requested after resume
                                        if (pause.isPaused) {
                                            paused = true
                                            break
                                        }
                                        val n = ch.readAvailable(buf, 0, buf.size)
                                        if (n == -1) break
                                        raf.write(buf, 0, n)
                                        done[i] += n
                                        onProgress(done.sum(), total)
                                    }
                                }
                            }
                            // Saved after every request so a later call can resume, e.g.
                            // "1048576,0,3495253". One segment writes at a time, so the file is
                            // never a mix of two writes.
                            synchronized(stateFile) { stateFile.writeText(done.joinToString(",")) }
                            // After a pause the loop waits at the gate and re-requests from the
                            // new start. An answer that ended before the segment's end fails the
                            // download; a retry resumes from the saved counts.
                            if (!paused) { check(i * segment + done[i] > end) { "Connection closed early" }; break }
                        }
                    }
                }
            }.awaitAll()
        }
        stateFile.delete()
    }

    private fun publish(tmp: File, fileName: String, mime: String): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, sanitize(fileName))
            put(MediaStore.Downloads.MIME_TYPE, mime.ifBlank { "application/octet-stream" })
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Skyvault")
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: error(TransferStore.MEDIASTORE_REJECTED)
        resolver.openOutputStream(uri)!!.use { out ->
            tmp.inputStream().use { it.copyTo(out) }
        }
        return uri
    }

    /**
     * Replaces \ / : * ? " < > | with '_', so "a/b:c" becomes "a_b_c".
     */
    private fun sanitize(name: String) = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")

    companion object {
        const val MAX_CONNECTIONS = 32
        const val MIN_SEGMENT = 4L * 1024 * 1024
    }
}
