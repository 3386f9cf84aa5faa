package com.velrevik.drive.ui.player

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.media3.common.Player
import com.velrevik.drive.playback.PipState
import com.velrevik.drive.playback.PlaybackPositions
import com.velrevik.drive.playback.PlayerBridge
import kotlinx.coroutines.delay

/**
 * Player readings, each held in its own snapshot state so that a reader is
 * invalidated only by the value it reads.
 */
class PlayerReadings {
    var positionMs: Long by mutableLongStateOf(0L)
    var bufferedMs: Long by mutableLongStateOf(0L)
    var durationMs: Long by mutableLongStateOf(0L)
    /**
     * playing and buffering start true until the first update.
     */
    var playing: Boolean by mutableStateOf(true)
    var buffering: Boolean by mutableStateOf(true)
    /**
     * Width and height start at 0, so any ratio derived from them must guard against zero.
     */
    var videoW: Int by mutableIntStateOf(0)
    var videoH: Int by mutableIntStateOf(0)
    var speed: Float by mutableFloatStateOf(1f)
}

/**
 * Polls [PlayerBridge.controller] for position/playback readings (every 250 ms while
 * playing or buffering, otherwise every second), saving the resume position whenever
 * it has moved more than 5s from the last save, and mirroring "video playing" to [PipState].
 */
@Composable
fun rememberPlayerReadings(context: Context, itemId: Long): PlayerReadings {
    val readings = remember { PlayerReadings() }
    LaunchedEffect(itemId) {
        var lastSaved = 0L
        while (true) {
            PlayerBridge.controller?.let { controller ->
                readings.positionMs = controller.currentPosition
                // Backward seeks count too, and lastSaved starts at 0, so the first save waits
                // until 5s in. Example: last save at 10000, a reading of 14000 skips, 15001 saves.
                if (controller.isPlaying && (readings.positionMs - lastSaved) !in -5000L..5000L) {
                    lastSaved = readings.positionMs
                    PlaybackPositions.save(context, itemId, readings.positionMs, controller.duration)
                }
                readings.bufferedMs = controller.bufferedPosition
                // Media3 reports an unknown duration as a negative value, shown here as 0.
                readings.durationMs = controller.duration.coerceAtLeast(0)
                readings.playing = controller.isPlaying
                readings.buffering = controller.playbackState == Player.STATE_BUFFERING
                // playWhenReady stays true while buffering, unlike isPlaying.
                PipState.videoPlaying = controller.playWhenReady
                readings.videoW = controller.videoSize.width
                readings.videoH = controller.videoSize.height
            }
            delay(if (readings.playing || readings.buffering) 250L else 1000L)
        }
    }
    return readings
}
