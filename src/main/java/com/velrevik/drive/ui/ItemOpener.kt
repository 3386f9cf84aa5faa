package com.velrevik.drive.ui

import android.content.Context
import com.velrevik.core.network.DriveItemDto
import com.velrevik.drive.data.FileTone
import com.velrevik.drive.data.fileTypeMeta
import com.velrevik.drive.playback.PlayerBridge

/**
 * What a tap or a long press on a listed item does. A tap opens a folder, plays a video, shows an
 * image or a text file in its viewer, queues the listing's audio and opens now-playing, opens a
 * document on the web, and opens the item sheet for anything else. A long press opens the sheet.
 */
class ItemOpener(
    private val context: Context,
    private val state: BrowseUiState,
    private val ui: BrowseUi,
    private val model: BrowseViewModel,
) {
    fun click(item: DriveItemDto) {
        // The first matching branch wins. Trashed items can't be opened, so a tap there (the
        // list's own gestures report it) only offers the sheet with restore and delete.
        when {
            state.view is DriveView.Trash -> ui.sheetItem = item
            item.isFolder -> model.open(item)
            item.isVideo() -> ui.playingVideo = item
            item.isImage() -> ui.viewingImage = item
            item.isTextLike() -> ui.viewingText = item
            item.isAudio() -> {
                // The folder's audio files become the queue, starting at the tapped one.
                val queue = state.items.filter { it.isAudio() }
                PlayerBridge.playAudio(context, queue, queue.indexOfFirst { it.id == item.id }.coerceAtLeast(0))
                ui.nowPlayingOpen = true
            }
            isDocument(item) -> openDocument(context, item.id)
            else -> ui.sheetItem = item
        }
    }

    fun longPress(item: DriveItemDto) {
        ui.sheetItem = item
    }

    /** Word-processor files, sheets and PDFs open in the web editor. */
    private fun isDocument(item: DriveItemDto): Boolean =
        fileTypeMeta(item.name).tone.let { it == FileTone.DOC || it == FileTone.SHEET || it == FileTone.PDF }
}
