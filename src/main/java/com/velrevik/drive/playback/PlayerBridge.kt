package com.velrevik.drive.playback

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.velrevik.core.network.DriveItemDto
import com.velrevik.drive.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * App-scoped hub connecting the UI to the [PlaybackService] through a
 * [MediaController]. The controller connection is asynchronous; calls made
 * before it is ready are queued and flushed once connected.
 *
 * Also owns the app's playback *session*: what is loaded and whether it is a
 * video. Every entry point goes through the same [playAudio] / [playVideo].
 */
object PlayerBridge {

    /** What's currently loaded. [video] is true for a single video item. */
    data class Session(
        val items: List<DriveItemDto>,
        val index: Int,
        val video: Boolean,
    ) {
        /**
         * Null when index is out of range, e.g. for an empty item list.
         */
        val current: DriveItemDto? get() = items.getOrNull(index)
    }

    /**
     * Non-null once a connection has been started, so connect() never builds a second controller.
     */
    private var future: ListenableFuture<MediaController>? = null
    var controller: MediaController? = null
        private set

    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session

    var ready by mutableStateOf(false)
        private set
    /**
     * Blocks queued before the controller connects. They run in order when it connects, then are
     * dropped.
     */
    private val pending = mutableListOf<(MediaController) -> Unit>()

    /** Fallback cover for every file without a thumbnail. */
    private var defaultArt: Uri? = null

    /**
     * Builds the fallback artwork Uri from the app's bundled music art, as a
     * plain `android.resource://` Uri.
     */
    private fun rememberDefaultArt(context: Context) {
        if (defaultArt == null) {
            defaultArt = Uri.parse(
                "android.resource://${context.applicationContext.packageName}/" +
                    "${R.drawable.ic_music_art}",
            )
        }
    }

    fun connect(context: Context) {
        rememberDefaultArt(context)
        // The art is remembered on every call, but the controller is built only once.
        if (future != null) return
        val token = SessionToken(
            context.applicationContext,
            ComponentName(context.applicationContext, PlaybackService::class.java),
        )
        val f = MediaController.Builder(context.applicationContext, token).buildAsync()
        future = f
        // directExecutor runs this on whichever thread completes the future, so queued blocks run
        // on that thread too.
        f.addListener({
            runCatching {
                val c = f.get()
                controller = c
                // Keep the session index in step with the player's current item.
                c.addListener(object : Player.Listener {
                    override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                        // A null session stays null; only the index changes.
                        _session.value = _session.value?.copy(index = c.currentMediaItemIndex)
                    }
                })
                // ready is set before the queue flushes, so queued blocks already see it as true.
                ready = true
                pending.forEach { it(c) }
                pending.clear()
            }
        }, MoreExecutors.directExecutor())
    }

    /** Runs [block] with the controller once it connects (queued if not yet ready). */
    fun withController(context: Context, block: (MediaController) -> Unit) {
        connect(context)
        // Runs at once when connected; otherwise the block waits for the listener in connect().
        controller?.let(block) ?: pending.add(block)
    }

    /**
     * Plays [items] as an audio queue, starting at [startIndex] (clamped to the
     * list). Replaces whatever was loaded before.
     */
    fun playAudio(context: Context, items: List<DriveItemDto>, startIndex: Int) {
        // Needed because coerceIn(0, lastIndex) throws on an empty list, where the range would be
        // 0..-1.
        if (items.isEmpty()) return
        rememberDefaultArt(context)
        // E.g. with 5 items, startIndex 7 becomes 4 and -2 becomes 0.
        val safe = startIndex.coerceIn(0, items.lastIndex)
        // Re-tapping an item of the queue already loaded should not rebuild the queue
        // (that would restart it from the beginning); move to that item and make sure it plays.
        val latest = _session.value
        // Only the list size and the id at the start index are compared; other items may differ
        // and still count as loaded.
        if (latest != null && !latest.video && latest.items.size == items.size) {
            val m = latest.items.getOrNull(safe)
            if (m != null && m.id == items[safe].id) {
                val c = controller
                // An idle player, stopped or never prepared, falls through and rebuilds the queue.
                // When not yet connected, a re-tap updates the index and queues the move and a play.
                if (c == null || c.playbackState != Player.STATE_IDLE) {
                    _session.value = latest.copy(index = safe)
                    withController(context) {
                        if (it.currentMediaItemIndex != safe) it.seekToDefaultPosition(safe)
                        if (!it.isPlaying) it.play()
                    }
                    return // already loaded → don't rebuild
                }
            }
        }
        // The session is published before the controller acts, so observers see it even while the
        // work is queued.
        _session.value = Session(items, safe, video = false)
        withController(context) { c ->
            c.setMediaItems(items.map { mediaItem(it) }, safe, 0L)
            c.prepare()
            c.play()
        }
    }

    /**
     * Plays a single video, resuming at [resumeMs].
     * Replaces any audio queue.
     */
    fun playVideo(context: Context, item: DriveItemDto, url: String, resumeMs: Long = 0L) {
        _session.value = Session(listOf(item), 0, video = true)
        withController(context) { c ->
            // Replaces any queued items. The start position goes with the item, because a seek before
            // the media is prepared is refused; zero or a negative value starts from the beginning.
            c.setMediaItem(mediaItem(item, url), resumeMs.coerceAtLeast(0))
            c.prepare()
            c.play()
        }
    }

    /**
     * Swaps the current item to a different [url] mid-playback, keeping position
     * and play state.
     */
    fun switchUrl(url: String) {
        val c = controller ?: return
        val item = _session.value?.current ?: return
        // Captured before setMediaItem, which resets position and play state.
        val pos = c.currentPosition
        val playWhenReady = c.playWhenReady
        c.setMediaItem(mediaItem(item, url), pos)
        c.prepare()
        c.playWhenReady = playWhenReady
    }

    /**
     * Fully stops and unloads playback: stops the player, clears its queue and
     * ends the session.
     */
    fun stop() {
        // Without a controller, only the session is cleared.
        controller?.apply {
            stop()
            clearMediaItems()
        }
        _session.value = null
    }

    /** [url] overrides the item's own file URL. */
    private fun mediaItem(item: DriveItemDto, url: String? = null): MediaItem {
        // Falls back to an empty Uri when neither the override nor the item's file URL resolves.
        val uri = url ?: item.fileUrl() ?: ""
        return MediaItem.Builder()
            .setMediaId(item.id.toString())
            .setUri(uri)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(item.name.substringBeforeLast('.'))
                    .setArtist("Example Music")
                    // Per-item cover when the file has a thumbnail, else the
                    // bundled default art.
                    .setArtworkUri(item.thumbnailUrl?.let { Uri.parse(it) } ?: defaultArt)
                    .build(),
            )
            .build()
    }
}
