package com.velrevik.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalClipboardManager
import com.velrevik.core.network.DriveItemDto

/** Shows the browse screen's sheets and dialogs according to the state held in [BrowseUi]. */
@Composable
fun BrowseOverlays(
    state: BrowseUiState,
    ui: BrowseUi,
    viewModel: BrowseViewModel,
    onUploadFiles: () -> Unit,
    onUploadFolder: () -> Unit,
) {
    // The clipboard is read here during composition and handed to ItemOverlay, where the copy-link
    // callback uses it later when tapped.
    val clipboard = LocalClipboardManager.current

    // Each remember key list holds what its lambda captures, so the callback is rebuilt only when
    // those change. Dismissing the share sheet clears shareItem and then calls refresh.
    ui.shareItem?.let { item ->
        ShareSheet(item, onDismiss = remember(ui, viewModel) {
            { ui.shareItem = null; viewModel.refresh() }
        })
    }
    // onApply clears customizeItem before calling setFolderStyle, so the sheet closes without
    // waiting for that call. item is a key so the lambda styles the item now shown.
    ui.customizeItem?.let { item ->
        CustomizeSheet(item,
            onDismiss = remember(ui) { { ui.customizeItem = null } },
            onApply = remember(ui, viewModel, item) {
                { icon, color -> ui.customizeItem = null; viewModel.setFolderStyle(item, icon, color) }
            })
    }
    // chooserItem pairs an item with the URL that onDownload receives. The chooser is drawn only
    // when that URL is non-null; a null URL leaves the pair set but shows nothing.
    ui.chooserItem?.let { (item, url) ->
        if (url != null) DownloadChooser(item, url, onDismiss = remember(ui) { { ui.chooserItem = null } })
    }
    // onMove does not clear movingItem, so the dialog stays open until dismissed.
    ui.movingItem?.let { item ->
        MoveDialog(item,
            onDismiss = remember(ui) { { ui.movingItem = null } },
            onMove = remember(viewModel, item) { { id -> viewModel.move(item, id) } })
    }

    // onNewFolder sets newFolderOpen without clearing createOpen, so the create sheet and the
    // new-folder dialog can both be shown.
    if (ui.createOpen) {
        CreateSheet(
            onDismiss = remember(ui) { { ui.createOpen = false } },
            onNewFolder = remember(ui) { { ui.newFolderOpen = true } },
            onUploadFiles = onUploadFiles,
            onUploadFolder = onUploadFolder,
        )
    }
    // onCreate calls createFolder and leaves newFolderOpen set, so the dialog closes only through
    // onDismiss.
    if (ui.newFolderOpen) {
        NewFolderDialog(
            onDismiss = remember(ui) { { ui.newFolderOpen = false } },
            onCreate = remember(viewModel) { viewModel::createFolder })
    }

    // The item sheet is composed last of the overlays here.
    ui.sheetItem?.let { item ->
        ItemOverlay(state, ui, viewModel, item, clipboard)
    }
}

/**
 * Builds ItemSheet's callbacks for one item. Move, share, customize, download and delete-forever
 * only record the item in a ui field. Move, share, customize and download then show through
 * BrowseOverlays.
 */
@Composable
private fun ItemOverlay(
    state: BrowseUiState,
    ui: BrowseUi,
    viewModel: BrowseViewModel,
    item: DriveItemDto,
    clipboard: androidx.compose.ui.platform.ClipboardManager,
) {
    // inTrash is true only when the current view is DriveView.Trash. Callbacks keyed on item are
    // rebuilt when the sheet moves to another item, so none act on the previous one.
    val inTrash = state.view is DriveView.Trash
    // A null callback drops that action: copy link needs a public item with a share_id, customize
    // needs a folder, and remove-from-shelf exists only at the shelf root, where isOwner is
    // always false.
    ItemSheet(
        item = item,
        inTrash = inTrash,
        onDismiss = remember(ui) { { ui.sheetItem = null } },
        onOpen = remember(viewModel, item) { { viewModel.open(item) } },
        onStar = remember(viewModel, item) { { viewModel.toggleStar(item) } },
        onRename = remember(viewModel, item) { { name -> viewModel.rename(item, name) } },
        onNotes = remember(viewModel, item) { { notes -> viewModel.saveNotes(item, notes) } },
        onMove = remember(ui, item) { { ui.movingItem = item } },
        onDownload = remember(viewModel, item, ui) {
            { viewModel.downloadUrl(item) { url -> ui.chooserItem = item to url } }
        },
        onCopyLink = if (item.is_public && item.share_id != null)
            remember(clipboard, item) {
                { clipboard.setText(androidx.compose.ui.text.AnnotatedString(
                    "https://share.example/s/${item.share_id}")) }
            } else null,
        onDelete = remember(viewModel, item) { { viewModel.delete(item) } },
        onRestore = remember(viewModel, item) { { viewModel.restore(item) } },
        onDeleteForever = remember(ui, item) { { ui.confirmDeleteForever = item } },
        onPin = remember(viewModel, item) { { viewModel.togglePin(item) } },
        onShare = remember(ui, item) { { ui.shareItem = item } },
        // Only folders can be customized.
        onCustomize = if (item.isFolder) remember(ui, item) { { ui.customizeItem = item } }
        else null,
        canEdit = state.canEdit,
        isOwner = !state.isGuest && !state.atShelfRoot,
        onRemoveShare = if (state.atShelfRoot)
            remember(viewModel, item) { { viewModel.removeFromShelf(item) } } else null,
    )
}
