package com.velrevik.drive.playback

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Process-wide Picture-in-Picture state: [active] is observable from Compose, [videoPlaying]
 * tracks whether a video is currently playing.
 */
object PipState {
    var active by mutableStateOf(false)

    /**
     * Plain field rather than Compose state, so writes never trigger recomposition.
     */
    var videoPlaying = false
}
