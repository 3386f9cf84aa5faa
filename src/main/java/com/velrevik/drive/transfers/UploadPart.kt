package com.velrevik.drive.transfers

import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** PUTs one part of an upload and returns its ETag, trying up to four times. */
internal suspend fun UploadEngine.putPart(
    url: String,
    bytes: ByteArray,
    mime: String,
    part: Int,
    pause: PauseGate,
    onSent: (Long) -> Unit,
): UploadEngine.Part {
    var failure: Exception? = null
    var attempt = 0
    while (attempt < UploadEngine.ATTEMPTS) {
        pause.await()
        try {
            // Resets progress at the start of each attempt so bytes sent by a failed try are not
            // counted twice.
            onSent(0)
            val response = putter.put(url) {
                header("Content-Type", mime)
                setBody(ProgressBody(bytes, pause, onSent))
            }
            if (response.status.value !in 200..299) {
                error("part $part -> ${response.status.value}")
            }
            // ETag quotes are stripped before the value is stored.
            val etag = response.headers["ETag"]?.replace("\"", "") ?: error("no etag")
            onSent(bytes.size.toLong())
            return UploadEngine.Part(part, etag)
        } catch (paused: TransferPaused) {
            // A pause does not use up an attempt: wait, then try the part again.
            pause.await()
            continue
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is never retried.
            throw error
        } catch (error: Exception) {
            failure = error
        }
        // Backoff grows with the square of the attempt: 1 s, then 4 s, then 9 s.
        attempt++
        delay(attempt * 1_000L * attempt)
    }
    throw failure ?: IllegalStateException("part $part failed")
}
