/*
 * Extension functions on BrowseViewModel that run single-item and batch actions against api. Most
 * pass a message resource and a suspend api call to act. delete, downloadUrl and removeFromShelf
 * instead launch their own coroutine on viewModelScope, wrap the call in runCatching and post a
 * notice on success or failure. createFolder reads the current folder from _state.
 */
package com.velrevik.drive.ui

import androidx.lifecycle.viewModelScope
import com.velrevik.core.network.DriveItemDto
import com.velrevik.core.network.removeFromShelf
import com.velrevik.drive.R
import kotlinx.coroutines.launch

/** Per-item mutations: rename, notes, trash/restore, move, pin, folder style, sharing, download URL, create folder. */

fun BrowseViewModel.toggleStar(item: DriveItemDto) =
    act(R.string.toast_star_updated) { api.setStar(item.id, !item.is_starred) }

fun BrowseViewModel.rename(item: DriveItemDto, newName: String) =
    act(R.string.toast_renamed) { api.rename(item.id, newName) }

fun BrowseViewModel.saveNotes(item: DriveItemDto, notes: String?) =
    act(R.string.toast_notes_saved) { api.setNotes(item.id, notes?.ifBlank { null }) }

fun BrowseViewModel.delete(item: DriveItemDto) {
    viewModelScope.launch {
        runCatching { api.delete(item.id) }
            .onSuccess {
                // Unlike the other success notices, this one carries the trashed item's id in a
                // list.
                _notices.tryEmit(
                    Notice(
                        R.string.toast_moved_trash,
                        listOf(item.id),
                    )
                )
                // Both reloads run only after the delete succeeds, refresh first and then
                // loadPins; a failure reloads nothing.
                refresh()
                loadPins()
            }
            .onFailure { notice(R.string.err_action_failed) }
    }
}

fun BrowseViewModel.restore(item: DriveItemDto) = restoreMany(listOf(item.id))

fun BrowseViewModel.restoreMany(ids: List<Long>) =
    act(
        R.plurals.notice_restored,
        if (ids.size > 3) R.plurals.progress_restoring else null,
        ids.size,
    ) { api.restore(ids) }

fun BrowseViewModel.deleteForever(ids: List<Long>) =
    act(R.plurals.notice_deleted_forever, R.plurals.progress_deleting, ids.size) { api.deleteForever(ids) }

fun BrowseViewModel.move(item: DriveItemDto, targetParentId: Long?) =
    act(R.string.toast_moved) { api.move(listOf(item.id), targetParentId) }

fun BrowseViewModel.togglePin(item: DriveItemDto) {
    // The old pin state is read once, so the message and the new value match: a pinned item gets
    // toast_unpinned and setPin(false).
    val wasPinned = item.isPinned()
    act(if (wasPinned) R.string.toast_unpinned else R.string.notice_pinned) {
        api.setPin(item.id, !wasPinned)
    }
}

fun BrowseViewModel.setFolderStyle(item: DriveItemDto, icon: String?, color: String?) =
    act(R.string.toast_folder_updated) { api.setFolderStyle(item.id, icon, color) }

/** Turns the public link of [item] on or off. */
fun BrowseViewModel.setPublic(item: DriveItemDto, isPublic: Boolean) =
    act(if (isPublic) R.string.notice_link_on else R.string.notice_link_off) {
        api.setPublic(item.id, isPublic)
    }

/**
 * Resolves a download URL for [item] and hands it to [onUrl]; a failure
 * surfaces as a notice instead. Files use their direct URL when available;
 * otherwise the server prepares the download.
 */
fun BrowseViewModel.downloadUrl(item: DriveItemDto, onUrl: (String) -> Unit) {
    // Folders, and files whose fileUrl is null, fall through to the server; a file with a direct
    // URL returns at once without launching a coroutine.
    if (!item.isFolder) {
        item.fileUrl()?.let {
            onUrl(it)
            return
        }
    }
    viewModelScope.launch {
        runCatching { api.prepareDownload(listOf(item.id)) }
            .onSuccess { onUrl(it) }
            .onFailure { notice(R.string.err_download_failed) }
    }
}

fun BrowseViewModel.createFolder(name: String) =
    act(R.string.toast_folder_created) { api.createFolder(name, _state.value.current.id) }

/** Removes a shared-with-me root from my shelf; refreshes on success. */
fun BrowseViewModel.removeFromShelf(item: DriveItemDto) {
    viewModelScope.launch {
        runCatching { api.removeFromShelf(item.id) }
            .onSuccess {
                // The notice is posted before the listing reloads.
                notice(R.string.toast_removed_shared)
                refresh()
            }
            .onFailure { notice(R.string.err_could_not_remove) }
    }
}
