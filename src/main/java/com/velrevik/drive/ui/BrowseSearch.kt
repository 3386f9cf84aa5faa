package com.velrevik.drive.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Sets search mode and clears the query; closing search also refreshes the listing. */
fun BrowseViewModel.setSearchActive(active: Boolean) {
    _state.update { it.copy(searchActive = active, searchQuery = "") }
    if (!active) refresh()
}

/** Updates the search query and refreshes after a short debounce. */
fun BrowseViewModel.onSearchQuery(query: String) {
    _state.update { it.copy(searchQuery = query) }
    // Cancel before the blank check, so clearing the query also drops a refresh that is still
    // pending.
    searchJob?.cancel()
    if (query.isBlank()) return
    searchJob = viewModelScope.launch {
        // Each keystroke cancels the previous job, so only a query left unchanged for 300 ms
        // triggers a refresh.
        delay(300)
        refresh()
    }
}
