/*
 * Draws the video player's overlay controls from plain state and callbacks. It keeps no state of
 * its own: the caller owns visibility, the playback figures and orientation, and gets every tap
 * back through a callback. One Box stacks three groups over a translucent scrim: a top bar, a
 * centred transport row, and a bottom column with the Scrubber, the time text and the rotate
 * button. Seeking leaves in two forms, as an absolute position from the Scrubber through onSeekTo
 * and as a signed step through onSkip. playerTime formats the millisecond figures for the time
 * text.
 */
package com.velrevik.drive.ui.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velrevik.drive.R

/**
 * The video chrome over the [VideoPlayerScreen]: close, title and settings on top, back/forward
 * 10 s and play/pause in the middle, the [Scrubber], times and rotate at the bottom.
 */
@Composable
fun PlayerControls(
    visible: Boolean,
    title: String,
    playing: Boolean,
    buffering: Boolean,
    positionMs: Long,
    durationMs: Long,
    bufferedMs: Long,
    landscape: Boolean,
    onPlayPause: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onSkip: (Long) -> Unit,
    onSettings: () -> Unit,
    onRotate: () -> Unit,
    onClose: () -> Unit,
) {
    // Fades the whole overlay in and out. Once the exit fade ends, AnimatedVisibility removes the
    // content from composition, so hidden controls take no taps.
    AnimatedVisibility(visible, enter = fadeIn(), exit = fadeOut()) {
        // A 40% black scrim behind the controls keeps the white icons and text readable over any
        // video frame.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f))) {
            // statusBarsPadding keeps the top bar below the status bar.
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose, content = PlayerControlIcons.closeIcon)
                // weight(1f) gives the title all the width left between the two buttons, which
                // pins settings to the end. A long title is cut to one line with an ellipsis.
                Text(
                    title,
                    Modifier.weight(1f),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                IconButton(onClick = onSettings, content = PlayerControlIcons.settingsIcon)
            }

            Row(
                Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onSkip gets a signed step, and the caller applies it. The negative value here
                // moves back, and the positive one on the forward button moves ahead.
                IconButton(onClick = { onSkip(-SEEK_STEP_MS) }) {
                    Icon(Icons.Filled.Replay10, stringResource(R.string.player_back_10), Modifier.size(34.dp), tint = Color.White)
                }
                // The fixed 64dp slot keeps the same width whether it holds the spinner or the
                // button. Because of this, the skip buttons don't shift when buffering starts or
                // stops.
                Box(Modifier.size(64.dp), contentAlignment = Alignment.Center) {
                    // While buffering, the spinner replaces the play/pause button outright, so
                    // there is nothing to tap until buffering ends.
                    if (buffering) {
                        CircularProgressIndicator(Modifier.size(48.dp), color = Color.White)
                    } else {
                        IconButton(onClick = onPlayPause, modifier = Modifier.size(64.dp)) {
                            // The icon shows the action a tap will perform: pause while playing
                            // and play otherwise. Its content description follows the same choice.
                            Icon(
                                painterResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play),
                                stringResource(if (playing) R.string.action_pause else R.string.action_play),
                                Modifier.size(48.dp),
                                tint = Color.White,
                            )
                        }
                    }
                }
                IconButton(onClick = { onSkip(SEEK_STEP_MS) }) {
                    Icon(Icons.Filled.Forward10, stringResource(R.string.player_forward_10), Modifier.size(34.dp), tint = Color.White)
                }
            }

            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp)) {
                // Position, duration and buffered go in as raw milliseconds, and the Scrubber's
                // seek target goes straight to onSeekTo.
                Scrubber(
                    position = positionMs,
                    duration = durationMs,
                    buffered = bufferedMs,
                    progressColor = MaterialTheme.colorScheme.primary,
                    onSeek = onSeekTo,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each half is formatted on its own, so the two can use different layouts. For
                    // example, a position of 65,000 ms in a 3,725,000 ms video reads "1:05 /
                    // 1:02:05".
                    Text(
                        "${playerTime(positionMs)} / ${playerTime(durationMs)}",
                        Modifier.weight(1f),
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    IconButton(onClick = onRotate) {
                        // The icon follows the current orientation: exit in landscape and enter
                        // otherwise. The description is the same string both ways.
                        Icon(
                            painterResource(if (landscape) R.drawable.ic_fs_exit else R.drawable.ic_fs_enter),
                            stringResource(R.string.action_fullscreen),
                            tint = Color.White,
                        )
                    }
                }
            }
        }
    }
}

/** "m:ss", or "h:mm:ss" from an hour up. */
internal fun playerTime(ms: Long): String {
    // Negative input is clamped to zero and the division truncates. So -5 ms and 999 ms both
    // become 0 s, shown as "0:00".
    val s = ms.coerceAtLeast(0) / 1000
    // For 3,725 s: hours 3,725 / 3,600 = 1; minutes 3,725 / 60 = 62, then 62 % 60 = 2; seconds
    // 3,725 % 60 = 5; giving "1:02:05". Under an hour the minutes are not wrapped, so 3,599 s
    // gives "59:59".
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
}
