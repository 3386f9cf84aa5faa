package com.velrevik.drive.ui

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velrevik.core.network.DriveAccess
import com.velrevik.core.network.DriveApi
import com.velrevik.core.network.DriveItemDto
import com.velrevik.core.network.access
import com.velrevik.core.network.sharedWithMe
import com.velrevik.drive.R
import com.velrevik.drive.data.DriveSession
import com.velrevik.drive.data.SortOrder
import com.velrevik.drive.data.sortedBy
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update

class BrowseViewModel : ViewModel() {

    internal val api: DriveApi get() = DriveSession.api

    internal val _state = MutableStateFlow(BrowseUiState())
    val state: StateFlow<BrowseUiState> = _state

    /**
     * With no replay, tryEmit never suspends; once eight notices are waiting on a slow collector,
     * further ones are dropped, and with no collector they are lost.
     */
    internal val _notices = MutableSharedFlow<Notice>(extraBufferCapacity = 8)
    val notices: SharedFlow<Notice> = _notices.asSharedFlow()

    internal var searchJob: Job? = null

    init {
        refresh()
        loadPins()
        loadStorage()
    }

    /** Loads the pinned items; re-fetched after every action. */
    fun loadPins() {
        viewModelScope.launch {
            // A failed fetch keeps the previous pins.
            runCatching { api.pins() }.onSuccess { p -> _state.update { it.copy(pins = p) } }
        }
    }

    /** Loads the account's storage quota. */
    fun loadStorage() {
        viewModelScope.launch {
            runCatching { api.storage() }.onSuccess { s -> _state.update { it.copy(storage = s) } }
        }
    }

    fun select(view: DriveView) {
        _state.update {
            it.copy(
                view = view,
                path = listOf(Crumb(null, titleRes = view.titleRes)),
                items = emptyList(),
                loading = true,
                error = null,
                access = DriveAccess.OWN,
            )
        }
        refresh()
    }

    fun open(folder: DriveItemDto) {
        _state.update {
            // Views that cannot be browsed start a fresh My Drive trail, so the opened folder
            // lands below the My Drive root.
            val trail = if (it.view.browsable) it.path
            else listOf(Crumb(null, titleRes = DriveView.MyDrive.titleRes))
            it.copy(
                view = if (it.view.browsable) it.view else DriveView.MyDrive,
                path = trail + Crumb(folder.id, folder.name),
                items = emptyList(),
                loading = true,
                searchActive = false,
            )
        }
        refresh()
    }

    /** Opens a folder from the Shared view, below the Shared root crumb. */
    fun openShared(itemId: Long, name: String) {
        _state.update {
            it.copy(
                view = DriveView.SharedWithMe,
                path = listOf(
                    Crumb(null, titleRes = DriveView.SharedWithMe.titleRes),
                    Crumb(itemId, name),
                ),
                items = emptyList(),
                loading = true,
                error = null,
                searchActive = false,
            )
        }
        refresh()
    }

    /** Re-orders the already-loaded list locally, without another fetch. */
    fun setSort(order: SortOrder) =
        _state.update { it.copy(sort = order, items = it.items.sortedBy(order)) }

    /** Breadcrumb jump: truncate the trail to `index` and load that folder. No-op when
     *  already at the current crumb to avoid a pointless re-fetch.  */
    fun jumpTo(index: Int) {
        val s = _state.value
        // Also ignores indexes past the end; a negative index makes take throw.
        if (index >= s.path.lastIndex) return
        _state.update {
            it.copy(path = s.path.take(index + 1), items = emptyList(), loading = true)
        }
        refresh()
    }

    /** Pops one folder. Returns false when there is nothing to pop (a non-browsable view or
     *  the root). */
    fun back(): Boolean {
        val s = _state.value
        // A single crumb is the view's root.
        if (!s.view.browsable || s.path.size <= 1) return false
        _state.update {
            it.copy(path = s.path.dropLast(1), items = emptyList(), loading = true)
        }
        refresh()
        return true
    }

    /** Loads the access capabilities of a folder into `state.access`; the drive root (null)
     *  is always our own.  */
    internal fun loadAccess(folderId: Long?) {
        viewModelScope.launch {
            val folderAccess: DriveAccess = if (folderId == null) {
                DriveAccess.OWN
            } else {
                access(api, folderId)
            }
            // Only apply if we're still on the folder we asked about.
            _state.update { if (it.current.id == folderId) it.copy(access = folderAccess) else it }
        }
    }

    internal suspend fun fetch(): List<DriveItemDto> {
        val s = _state.value
        // An active non-blank search overrides the view; a blank query falls back to the view's
        // own listing.
        if (s.searchActive && !s.searchQuery.isBlank()) return api.search(s.searchQuery)
        return when (s.view) {
            is DriveView.MyDrive -> api.list(s.current.id)
            // At the shared root (no item on the current crumb) list the root-shared folders;
            // inside one, list that folder.
            is DriveView.SharedWithMe ->
                if (s.current.id == null) sharedWithMe(api) else api.list(s.current.id)
            is DriveView.Starred -> api.starred()
            is DriveView.Recents -> api.recents()
            is DriveView.Trash -> api.trash()
        }
    }

    internal fun setLanguage(tag: String) = _state.update { it.copy(language = tag) }

    internal fun notice(@StringRes messageRes: Int, count: Int? = null) {
        _notices.tryEmit(Notice(messageRes, count = count))
    }

    /**
     * Runs one action: paints a blocking indicator for its duration when [progress] is set,
     * posts the notice [done] and reloads the listing and pins on success, and posts
     * `err_action_failed` on failure.
     */
    internal fun act(
        @StringRes done: Int,
        @StringRes progress: Int? = null,
        count: Int? = null,
        run: suspend () -> Unit,
    ) {
        viewModelScope.launch {
            // Without a count the indicator shows 1.
            if (progress != null) _state.update { it.copy(working = Working(progress, count ?: 1)) }
            val result = runCatching { run() }
            // Runs on failure too, because runCatching has caught the error, so the indicator
            // never stays up.
            if (progress != null) _state.update { it.copy(working = null) }
            if (result.isSuccess) {
                notice(done, count)
                refresh()
                loadPins()
            }
            // The failure notice carries no count.
            result.exceptionOrNull()?.let { notice(R.string.err_action_failed) }
        }
    }
}
