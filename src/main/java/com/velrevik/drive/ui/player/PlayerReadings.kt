package com.velrevik.drive.ui.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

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
