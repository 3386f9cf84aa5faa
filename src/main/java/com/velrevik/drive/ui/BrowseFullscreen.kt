/*
 * Shows at most one full-screen overlay, checking video, image, text, now-playing and transfers in
 * that order, so the first active one wins. Each gets a close lambda, remembered per ui, that
 * clears only its own field. Returns true only when an overlay was drawn.
 */
package com.velrevik.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.velrevik.core.network.DriveItemDto
import com.velrevik.drive.playback.PlayerBridge
import com.velrevik.drive.ui.player.NowPlayingScreen
import com.velrevik.drive.ui.player.VideoPlayerScreen

@Composable
internal fun BrowseFullscreen(ui: BrowseUi): Boolean {
    val session by PlayerBridge.session.collectAsState()

    ui.playingVideo?.let { v ->
        val close = remember(ui) { { ui.playingVideo = null } }
        VideoPlayerScreen(v, close)
        return true
    }
    ui.viewingImage?.let { img ->
        val close = remember(ui) { { ui.viewingImage = null } }
        ImageViewer(img, close)
        return true
    }
    ui.viewingText?.let { t ->
        val close = remember(ui) { { ui.viewingText = null } }
        TextViewer(t, close)
        return true
    }
    // Needs a live session too; with the flag set but no session, this overlay is skipped and the
    // flag stays true.
    if (ui.nowPlayingOpen && session != null) {
        val close = remember(ui) { { ui.nowPlayingOpen = false } }
        NowPlayingScreen(close)
        return true
    }
    if (ui.transfersOpen) {
        val close = remember(ui) { { ui.transfersOpen = false } }
        TransfersScreen(close)
        return true
    }
    return false
}
