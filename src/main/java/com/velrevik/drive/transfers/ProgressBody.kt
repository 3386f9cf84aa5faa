package com.velrevik.drive.transfers

import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully

/** Request body that writes [bytes] in chunks, reports the bytes sent and stops on pause. */
class ProgressBody(
    private val bytes: ByteArray,
    private val pause: PauseGate,
    private val onSent: (Long) -> Unit,
) : OutgoingContent.WriteChannelContent() {
    override val contentLength: Long get() = bytes.size.toLong()

    /** Set when a pause stopped the body; the engine reports that only as a broken request. */
    @Volatile var stoppedByPause = false
        private set

    override suspend fun writeTo(channel: ByteWriteChannel) {
        var off = 0
        while (off < bytes.size) {
            if (pause.isPaused) { stoppedByPause = true; throw TransferPaused() }
            val n = minOf(CHUNK, bytes.size - off)
            channel.writeFully(bytes, off, off + n)
            channel.flush()
            off += n
            onSent(off.toLong())
        }
    }

    private companion object {
        const val CHUNK = 64 * 1024
    }
}
