/*
 * Keeps the browse screen's transient view flags as Compose snapshot state, so any assignment
 * recomposes the composables that read it. Nullable item fields double as open or closed switches
 * for their sheet, dialog or viewer. rememberBrowseUi builds one instance per composition and
 * applies gridMode only on first creation, because remember has no keys here.
 */
package com.velrevik.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.velrevik.core.network.DriveItemDto

/** View-local browse UI state (dialogs, sheets, player, selection). */
class BrowseUi {
    var sheetItem by mutableStateOf<DriveItemDto?>(null)
    var movingItem by mutableStateOf<DriveItemDto?>(null)
    var shareItem by mutableStateOf<DriveItemDto?>(null)
    var customizeItem by mutableStateOf<DriveItemDto?>(null)
    var chooserItem by mutableStateOf<Pair<DriveItemDto, String?>?>(null)
    var createOpen by mutableStateOf(false)
    var newFolderOpen by mutableStateOf(false)
    var playingVideo by mutableStateOf<DriveItemDto?>(null)
    var viewingImage by mutableStateOf<DriveItemDto?>(null)
    var viewingText by mutableStateOf<DriveItemDto?>(null)
    var nowPlayingOpen by mutableStateOf(false)
    var transfersOpen by mutableStateOf(false)
    var accountsOpen by mutableStateOf(false)
    var batteryHint by mutableStateOf(false)
    var gridMode by mutableStateOf(true)
    var sortOpen by mutableStateOf(false)
    var selected by mutableStateOf(emptySet<Long>())
    /**
     * Derived on each read: true while any viewer, now playing or transfers is open; sheets and
     * confirm dialogs don't count.
     */
    val fullscreen
        get() =
            playingVideo != null || viewingImage != null || viewingText != null || nowPlayingOpen ||
                transfersOpen
    var confirmEmptyTrash by mutableStateOf(false)
    var confirmDeleteSelected by mutableStateOf(false)
    /**
     * Unlike the two flags above, holds the item awaiting permanent deletion, null when no
     * confirmation shows.
     */
    var confirmDeleteForever by mutableStateOf<DriveItemDto?>(null)

    fun clearSelection() {
        selected = emptySet()
    }
}

/** Browse-screen UI state, seeded with the initial grid mode. */
@Composable
internal fun rememberBrowseUi(gridMode: Boolean): BrowseUi =
    remember { BrowseUi().apply { this.gridMode = gridMode } }
