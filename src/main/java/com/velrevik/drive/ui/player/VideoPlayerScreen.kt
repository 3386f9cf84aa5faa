/*
 * Shows one Drive file fullscreen on the shared player held by PlayerBridge, with its own chrome
 * drawn over a bare PlayerView. Effects keyed on item.id start playback from the saved position,
 * and on dispose they save the position and then stop the player. Readings from
 * rememberPlayerReadings drive the PiP parameters, playback speed, control auto-hide and
 * PlayerControls. Taps, control callbacks and the settings sheet act on PlayerBridge.controller
 * directly, and some also write state.positionMs or state.speed back into the readings.
 */
package com.velrevik.drive.ui.player

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.ActivityInfo
import android.os.Build
import android.util.Rational
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import com.velrevik.core.network.DriveItemDto
import com.velrevik.drive.playback.PipState
import com.velrevik.drive.playback.PlaybackPositions
import com.velrevik.drive.playback.PlayerBridge
import com.velrevik.drive.playback.resolveQualities
import kotlinx.coroutines.delay

/**
 * Fullscreen player. The shared player from [PlayerBridge] is rendered in a [PlayerView]; this screen
 * drives the custom controls: seek, skip, play/pause, settings, rotation, PiP, and double-tap-to-skip.
 */
@Composable
fun VideoPlayerScreen(item: DriveItemDto, onClose: () -> Unit) {
    val context = LocalContext.current
    val activity = context as? Activity
    // Renditions are resolved once per item id, and the selected index resets to the item's
    // default whenever the file changes.
    val qualities = remember(item.id) { resolveQualities(item, context) }
    var rendition by remember(item.id) { mutableIntStateOf(qualities.defaultIndex) }
    var controlsVisible by remember { mutableStateOf(true) }
    var settingsOpen by remember { mutableStateOf(false) }
    val state = rememberPlayerReadings(context, item.id)
    var landscape by remember { mutableStateOf(false) }
    // Read on every recomposition, so the gesture handler and the chrome react as soon as PiP
    // starts or ends.
    val inPip = PipState.active

    // Start playback when the file changes, resuming from the saved position.
    LaunchedEffect(item.id) {
        // The URL comes from the rendition selected at launch. Later quality changes go through
        // switchUrl, because this effect reruns only when item.id changes.
        PlayerBridge.playVideo(
            context, item,
            url = qualities.renditions[rendition].url,
            resumeMs = PlaybackPositions.load(context, item.id),
        )
    }
    // Save the position when leaving so a later re-open resumes, then stop the shared player —
    // closing the screen ends playback. Stopping first would clear the position before the save.
    DisposableEffect(item.id) {
        onDispose {
            // Nothing is saved if the controller is null at dispose time.
            PlayerBridge.controller?.let { PlaybackPositions.save(context, item.id, it.currentPosition, it.duration) }
            PlayerBridge.stop()
        }
    }

    // Keep OS auto-PiP armed, aspect-ratio'd to the active video (API 31+).
    LaunchedEffect(state.videoW, state.videoH, state.playing) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity != null) {
            val builder = PictureInPictureParams.Builder()
                .setAutoEnterEnabled(state.playing)
            val w = state.videoW
            val h = state.videoH
            if (w > 0 && h > 0) {
                // The width-to-height ratio is clamped, then scaled to thousandths. For example,
                // 1920x1080 gives about 1.777 and Rational(1777, 1000). A 4000x1000 video gives
                // 4.0, which clamps to 2.38 and becomes Rational(2380, 1000).
                val clamped = (w.toFloat() / h).coerceIn(0.42f, 2.38f)
                builder.setAspectRatio(Rational((clamped * 1000).toInt(), 1000))
            }
            // Any exception from setPictureInPictureParams is swallowed, so the screen keeps
            // running without updated PiP params.
            runCatching { activity.setPictureInPictureParams(builder.build()) }
        }
    }

    // Apply the chosen speed to the shared player.
    LaunchedEffect(state.speed) {
        PlayerBridge.controller?.setPlaybackSpeed(state.speed)
    }

    // Auto-hide controls after 3.5 s while playing.
    LaunchedEffect(controlsVisible, state.playing) {
        if (controlsVisible && state.playing) {
            // A tap or a pause changes a key, which cancels this delay before it hides the
            // controls.
            delay(3_500)
            controlsVisible = false
        }
    }

    // Rotation toggles between sensor landscape and unspecified.
    DisposableEffect(landscape) {
        activity?.requestedOrientation = if (landscape) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Nothing to undo here, because the exit effect below resets orientation when the screen
        // leaves.
        onDispose { }
    }

    // Clear the open-video marker + PiP params + orientation on exit.
    DisposableEffect(Unit) {
        onDispose {
            // Runs once when the screen leaves composition, not on each file change.
            PipState.videoPlaying = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching {
                    activity?.setPictureInPictureParams(
                        PictureInPictureParams.Builder().setAutoEnterEnabled(false).build()
                    )
                }
            }
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    // Back: exit landscape first, then close the player.
    BackHandler {
        // Back returns to portrait first, so a second press is needed to close the player.
        if (landscape) landscape = false else onClose()
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(inPip) {
                // Keyed on inPip, so the detector restarts when PiP toggles. While in PiP no
                // detector is installed, and taps do nothing.
                if (!inPip) detectTapGestures(
                    onTap = { controlsVisible = !controlsVisible },
                    onDoubleTap = { offset ->
                        val delta = if (offset.x < size.width / 2) -SEEK_STEP_MS else SEEK_STEP_MS
                        PlayerBridge.controller?.let {
                            // The target is floored at 0, so a double tap in the first 10 s seeks
                            // to the start.
                            it.seekTo((it.currentPosition + delta).coerceAtLeast(0))
                            // Copies the controller's position straight into the readings, so the
                            // seek bar moves right away.
                            state.positionMs = it.currentPosition
                        }
                    },
                )
            },
    ) {
        // Render the shared player once ready.
        if (PlayerBridge.ready) {
            // The PlayerView's built-in controller is turned off, and the last frame is kept
            // across player resets. Each update rebinds the shared controller and keeps the screen
            // on only while playing.
            AndroidView(
                factory = { ctx -> PlayerView(ctx).apply { useController = false; setKeepContentOnPlayerReset(true) } },
                update = { it.player = PlayerBridge.controller; it.keepScreenOn = state.playing },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Hide the custom chrome in PiP — the small window is video-only.
        if (!inPip) {
            // Play/pause toggles on the controller's live isPlaying value, not on state.playing.
            // onSeekTo also writes positionMs immediately, but onSkip leaves it for the readings
            // to refresh.
            PlayerControls(
                visible = controlsVisible,
                title = item.name,
                playing = state.playing,
                buffering = state.buffering,
                positionMs = state.positionMs,
                durationMs = state.durationMs,
                bufferedMs = state.bufferedMs,
                landscape = landscape,
                onPlayPause = { PlayerBridge.controller?.let { if (it.isPlaying) it.pause() else it.play() } },
                onSeekTo = { PlayerBridge.controller?.seekTo(it); state.positionMs = it },
                onSkip = { delta ->
                    PlayerBridge.controller?.let { it.seekTo((it.currentPosition + delta).coerceAtLeast(0)) }
                },
                onSettings = { settingsOpen = true },
                onRotate = { landscape = !landscape },
                onClose = onClose,
            )
        }
    }

    if (settingsOpen && !inPip) {
        // Choosing a rendition stores the new index and swaps the player's URL through switchUrl.
        // Choosing a speed writes state.speed, which the speed effect above then applies to the
        // controller.
        PlayerSettingsSheet(
            renditions = qualities.renditions,
            currentRendition = rendition,
            speed = state.speed,
            onRendition = { rendition = it; PlayerBridge.switchUrl(qualities.renditions[it].url) },
            onSpeed = { state.speed = it },
            onDismiss = { settingsOpen = false },
        )
    }
}

/**
 * The distance in milliseconds that a double tap seeks backward or forward.
 */
internal const val SEEK_STEP_MS = 10_000L
