/*
 * Reloads the browse listing: flags loading or refreshing, reloads storage on a pull gesture and
 * folder access, then fetches and sorts files.
 */
package com.velrevik.drive.ui

import androidx.lifecycle.viewModelScope
import com.velrevik.core.network.ApiException
import com.velrevik.drive.data.DriveSession
import com.velrevik.drive.data.sortedBy
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun BrowseViewModel.refresh(pullGesture: Boolean = false) {
    viewModelScope.launch {
        // The full-screen loading flag turns on only when nothing is listed yet and no pull
        // gesture started this, and a load already in progress stays set.
        _state.update { s ->
            s.copy(
                loading = s.loading || (s.items.isEmpty() && !pullGesture),
                refreshing = pullGesture,
                error = null,
            )
        }
        if (pullGesture) loadStorage()
        loadAccess(_state.value.current.id)
        // Like loadAccess, only apply if we're still on the view and folder we asked about.
        val asked = _state.value
        // Results that arrive after the user has moved to another view or folder are dropped, so
        // they cannot overwrite the newer listing.
        fun stillOn(s: BrowseUiState) = s.view == asked.view && s.path == asked.path
        runCatching { fetch() }
            .onSuccess { files -> _state.update { s -> if (!stillOn(s)) s else s.copy(items = files.sortedBy(s.sort), loading = false, refreshing = false) } }
            .onFailure { e ->
                if (e is ApiException && e.isUnauthorized()) DriveSession.onUnauthorized?.invoke()
                _state.update { if (!stillOn(it)) it else it.copy(loading = false, refreshing = false, error = e.message) }
            }
    }
}
