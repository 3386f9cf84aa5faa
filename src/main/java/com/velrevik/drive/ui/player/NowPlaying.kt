/*
 * Shows the full-screen player for the current audio item. It collects PlayerBridge.session to
 * find the item, polls PlayerBridge.controller into a PlayerReadings holder, and drives the
 * controller directly from the scrubber and the buttons. The screen closes itself through onClose
 * once the session's current item becomes null, and back and the minimize button do the same. The
 * polling loop runs as long as the screen is composed: four times a second while playing, once a
 * second otherwise.
 */
package com.velrevik.drive.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velrevik.drive.ui.CoverArt
import coil.compose.AsyncImage
import com.velrevik.drive.R
import com.velrevik.drive.playback.PlayerBridge
import kotlinx.coroutines.delay

/**
 * Full-screen view of the current audio item of [PlayerBridge.session]: art, title, [Scrubber],
 * previous / play-pause / next. Closes itself when the session ends.
 */
@Composable
fun NowPlayingScreen(onClose: () -> Unit) {
    val session by PlayerBridge.session.collectAsState()
    val item = session?.current
    // One holder for position, buffered position, duration and play state, written by the polling
    // loop and by onSeek.
    val readings = remember { PlayerReadings() }

    // The key is whether the item is null, so the effect reruns only when that flips and changing
    // tracks does not rerun it. If the session has no item when the screen first composes, onClose
    // is called right away.
    LaunchedEffect(item == null) { if (item == null) onClose() }
    // Audio has no resume position and no picture-in-picture, so it reads the controller itself
    // instead of through rememberPlayerReadings.
    LaunchedEffect(Unit) {
        // The loop ends only when the effect is cancelled as the screen leaves composition. While
        // there is no controller it keeps waiting and leaves the readings as they were.
        while (true) {
            PlayerBridge.controller?.let { controller ->
                readings.positionMs = controller.currentPosition
                readings.bufferedMs = controller.bufferedPosition
                // The player reports an unknown duration as a negative value, which is clamped to
                // 0 here.
                readings.durationMs = controller.duration.coerceAtLeast(0)
                readings.playing = controller.isPlaying
            }
            // The slower poll while paused saves work, but it means the play/pause icon can lag up
            // to a second after playback starts.
            delay(if (readings.playing) 250L else 1000L)
        }
    }
    BackHandler(onBack = onClose)
    // This return comes after the effects and the BackHandler, so they stay registered while
    // nothing else is drawn.
    if (item == null) return

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth()) {
                IconButton(onClick = onClose, content = NowPlayingIcons.minimizeIcon)
            }
            Spacer(Modifier.height(24.dp))
            CoverArt(item, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(16.dp)))
            Spacer(Modifier.height(28.dp))
            Text(
                item.name.substringBeforeLast('.'),
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(20.dp))
            val track = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
            Scrubber(
                position = readings.positionMs,
                duration = readings.durationMs,
                buffered = readings.bufferedMs,
                progressColor = MaterialTheme.colorScheme.primary,
                // Scrubber's track is translucent white, made for the video's dark overlay: a track
                // drawn behind it keeps it visible on this surface.
                modifier = Modifier.drawBehind {
                    // Draws a 3dp track with round caps across the full width at the scrubber's
                    // vertical centre.
                    drawLine(track, Offset(0f, center.y), Offset(size.width, center.y), 3.dp.toPx(), StrokeCap.Round)
                },
                onSeek = { PlayerBridge.controller?.seekTo(it); readings.positionMs = it },
            )
            Row(Modifier.fillMaxWidth()) {
                // The weighted elapsed time pushes the duration to the right edge.
                Text(playerTime(readings.positionMs), Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
                Text(playerTime(readings.durationMs), style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.height(16.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Moves to the previous item in the controller's playlist. It does nothing when
                // there is no controller.
                IconButton(
                    onClick = { PlayerBridge.controller?.seekToPreviousMediaItem() },
                    content = NowPlayingIcons.previousIcon,
                )
                FilledIconButton(
                    onClick = { PlayerBridge.controller?.let { if (it.isPlaying) it.pause() else it.play() } },
                    modifier = Modifier.size(72.dp),
                ) {
                    Icon(
                        painterResource(if (readings.playing) R.drawable.ic_pause else R.drawable.ic_play),
                        stringResource(if (readings.playing) R.string.action_pause else R.string.action_play),
                        Modifier.size(36.dp),
                    )
                }
                // Moves to the next item in the controller's playlist. It does nothing when there
                // is no controller.
                IconButton(
                    onClick = { PlayerBridge.controller?.seekToNextMediaItem() },
                    content = NowPlayingIcons.nextIcon,
                )
            }
        }
    }
}
