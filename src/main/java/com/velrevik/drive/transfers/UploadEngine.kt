/*
 * Uploads a file in fixed-size parts. It obtains a plan from plan(...) and reports its uploadId
 * and key through onSession. It then walks the input stream in order, skipping the bytes of parts
 * the plan lists as completed. The remaining parts go out as concurrent PUTs, with a semaphore
 * bounding them. Finally it posts the part numbers and eTags to upload/complete. Progress lives in
 * one LongArray indexed by part number and is summed on every update.
 */
package com.velrevik.drive.transfers

import com.velrevik.core.network.HttpClientFactory
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import java.io.InputStream
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Resumable multipart uploads: each part is sent with its own PUT to the URL the upload plan
 * hands out, never through the API client.
 */
class UploadEngine(
    private val token: () -> String
) {

    /**
     * Client for plan and completion calls; the token lambda is passed in, so each use can pick up
     * a current token.
     */
    internal val api = HttpClientFactory.create("https://drive.files.example/api") { token() }
    /**
     * Separate client for part PUTs: expectSuccess is false, so non-2xx statuses are not thrown by
     * the client, and the ten-minute request timeout allows for slow 15 MiB bodies.
     */
    internal val putter = HttpClient(OkHttp) {
        expectSuccess = false
        install(ContentNegotiation) { json(HttpClientFactory.json) }
        install(HttpTimeout) { connectTimeoutMillis = 20_000; requestTimeoutMillis = 600_000 }
        // The engine wraps a pause thrown out of ProgressBody in I/O errors; putPart needs it as itself.
        HttpResponseValidator { handleResponseExceptionWithRequest { _, request -> if ((request.content as? ProgressBody)?.stoppedByPause == true) throw TransferPaused() } }
    }

    data class PriorSession(val uploadId: String, val key: String)
    data class Part(val partNumber: Int, val eTag: String)

    /**
     * Streams [openStream] as [size] bytes. [prior] is handed to the upload plan so an earlier
     * session can be resumed. [onSession] fires before any bytes move so the caller can persist
     * (uploadId, key). Returns the id of the created item, if the server reports one.
     */
    suspend fun upload(
        name: String,
        size: Long,
        mime: String,
        parentId: Long?,
        openStream: () -> InputStream,
        pause: PauseGate = PauseGate(),
        prior: PriorSession? = null,
        onSession: (uploadId: String, key: String) -> Unit = { _, _ -> },
        onProgress: (done: Long, total: Long) -> Unit
    ): Long? = withContext(Dispatchers.IO) {
        val plan = plan(name, size, mime, parentId, prior)
        onSession(plan.uploadId, plan.key)

        // Ceiling division with a floor of one part: a 40 MiB file (41,943,040 bytes) gives 3
        // parts, and a 0-byte file still gets 1 part.
        val partCount = maxOf(1, ((size + CHUNK - 1) / CHUNK).toInt())
        val alreadyUploaded = plan.completedParts.associateBy { it.partNumber }
        // Sized partCount + 1 so part numbers index directly; slot 0 stays zero.
        val progress = LongArray(partCount + 1)
        // Completed parts count fully toward progress, except the last, which is the remainder:
        // part 3 of 40 MiB is 41,943,040 − 31,457,280 = 10,485,760 bytes.
        plan.completedParts.forEach { part ->
            progress[part.partNumber] = minOf(CHUNK.toLong(), size - (part.partNumber - 1) * CHUNK.toLong())
        }
        onProgress(progress.sum(), size)

        val gate = Semaphore(CONCURRENCY)
        val parts = coroutineScope {
            val uploads = ArrayList<Deferred<Part>>(partCount)
            // use closes the stream once every part has been read or skipped, before the PUTs are
            // awaited; each pending PUT already holds its own byte copy.
            openStream().use { stream ->
                for (n in 1..partCount) {
                    pause.await()
                    val partSize = minOf(CHUNK.toLong(), size - (n - 1) * CHUNK.toLong()).toInt()

                    // Skipped on resume, but the stream must still advance past it.
                    val existing = alreadyUploaded[n]
                    if (existing != null) {
                        var skipped = 0L
                        while (skipped < partSize) {
                            val s = stream.skip(partSize - skipped)
                            // skip may return 0 without reaching EOF, so one byte is read instead;
                            // -1 ends the loop early.
                            if (s <= 0) { if (stream.read() < 0) break else skipped++ } else skipped += s
                        }
                        // Wrapping the known part keeps one Deferred per part number, so awaitAll
                        // yields a complete list.
                        uploads += async { existing }
                        continue
                    }

                    // Acquired before the buffer is allocated and released only after the PUT
                    // finishes. At most 6 parts (about 90 MiB) are therefore buffered or in flight
                    // at once.
                    gate.acquire()
                    // Read eagerly so the shared stream stays in order.
                    val bytes = ByteArray(partSize)
                    var off = 0
                    while (off < partSize) {
                        val read = stream.read(bytes, off, partSize - off)
                        if (read < 0) break
                        off += read
                    }
                    // Throwing here fails the coroutineScope, which cancels PUTs already started.
                    val url = plan.presigned[n] ?: error("no URL for part $n")
                    uploads += async {
                        try {
                            putPart(url, bytes, mime, n, pause) { sent ->
                                progress[n] = sent
                                onProgress(progress.sum(), size)
                            }
                        } finally {
                            gate.release()
                        }
                    }
                }
            }
            uploads.awaitAll()
        }

        val response = api.post("upload/complete") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("uploadId", plan.uploadId)
                put("key", plan.key)
                put("parts", buildJsonArray {
                    // Parts are sent in ascending part number.
                    parts.sortedBy { it.partNumber }.forEach { part ->
                        add(buildJsonObject {
                            put("partNumber", part.partNumber)
                            put("eTag", part.eTag)
                        })
                    }
                })
                put("filename", name)
                // A null parentId is written as JSON null.
                put("parentId", parentId)
                put("size", size)
                put("mimeType", mime)
            })
        }
        // Yields null when the response has no item object or its id is not a decimal number.
        response.body<JsonObject>()["item"]?.jsonObject?.get("id")?.jsonPrimitive?.content?.toLongOrNull()
    }

    @Serializable
    data class InitResponse(
        val uploadId: String,
        val key: String,
        val presignedUrls: List<String>
    )

    companion object {
        /**
         * 15 MiB per part; this fixes both the part count and each buffer's size.
         */
        const val CHUNK = 15 * 1024 * 1024
        const val CONCURRENCY = 6
        const val ATTEMPTS = 4
    }
}
