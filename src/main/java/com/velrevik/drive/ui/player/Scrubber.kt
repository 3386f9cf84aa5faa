package com.velrevik.drive.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** Seek bar with a thicker track and larger thumb while dragging; RTL-aware. */
@Composable
fun Scrubber(
    position: Long,
    duration: Long,
    buffered: Long,
    progressColor: Color,
    modifier: Modifier = Modifier,
    onScrub: (Long) -> Unit = {},
    onSeek: (Long) -> Unit,
) {
    // >= 0 while the thumb is held; the UI follows the finger, and the
    // seek lands once on release instead of on every few pixels.
    var drag by remember { mutableFloatStateOf(-1f) }
    // Zero or unknown durations become 1 so the divisions below never divide by zero. Fractions
    // are then clamped to 0..1.
    val dur = duration.coerceAtLeast(1L)
    // While dragging, player position updates are ignored so the thumb stays under the finger.
    val fraction = if (drag >= 0f) drag else (position.toFloat() / dur).coerceIn(0f, 1f)
    val bufFraction = (buffered.toFloat() / dur).coerceIn(0f, 1f)
    val dragging = drag >= 0f
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val trackH = if (dragging) 5.dp else 3.dp
    val thumbSize = if (dragging) 16.dp else 11.dp
    // Fraction of the width at x, measured from the reading-start side.
    fun fractionAt(x: Float, width: Int): Float {
        // RTL mirrors x. At width 200 and x = 50, RTL gives 0.75 and LTR gives 0.25.
        val f = (if (rtl) width - x else x) / width
        return f.coerceIn(0f, 1f)
    }
    Box(
        modifier
            .fillMaxWidth()
            .height(28.dp) // tall touch target; the visual track stays thin
            .pointerInput(dur) {
                // Keyed on dur so the detector restarts with the current duration. A tap seeks at
                // once, with no scrub phase.
                detectTapGestures { offset -> onSeek((fractionAt(offset.x, size.width) * dur).toLong()) }
            }
            .pointerInput(dur) {
                // Cancel clears the drag without seeking. Only a completed drag seeks.
                detectHorizontalDragGestures(
                    onDragStart = { offset -> drag = fractionAt(offset.x, size.width) },
                    onDragEnd = {
                        onSeek((drag * dur).toLong())
                        drag = -1f
                    },
                    onDragCancel = { drag = -1f },
                    onHorizontalDrag = { change, _ ->
                        drag = fractionAt(change.position.x, size.width)
                        onScrub((drag * dur).toLong())
                    },
                )
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // Drawn in order over each other: full track, then buffered, then progress.
        Box(Modifier.fillMaxWidth().height(trackH).clip(CircleShape).background(Color.White.copy(alpha = 0.28f)))
        Box(Modifier.fillMaxWidth(bufFraction).height(trackH).clip(CircleShape).background(Color.White.copy(alpha = 0.38f)))
        Box(Modifier.fillMaxWidth(fraction).height(trackH).clip(CircleShape).background(progressColor))
        // Thumb rides the end of the progress fill.
        Box(Modifier.fillMaxWidth(fraction), contentAlignment = Alignment.CenterEnd) {
            // Half the thumb is shifted past the fill's end so its centre sits on the position.
            // offset mirrors itself in RTL, where that end lies to the left.
            Box(
                Modifier.offset(x = thumbSize / 2)
                    .size(thumbSize).clip(CircleShape).background(progressColor)
            )
        }
    }
}
