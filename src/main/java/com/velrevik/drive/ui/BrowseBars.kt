/*
 * Builds the browser screen's bars from a BrowseUiState snapshot: a create button, a top bar and a
 * bottom column. Taps either set open flags on BrowseUi or call BrowseViewModel for back and
 * search.
 */
package com.velrevik.drive.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.velrevik.drive.playback.PlayerBridge

/**
 * Chrome of the browser. The mini-player reflects active non-video playback; tapping it reopens
 * the now-playing sheet.
 */
@Composable
fun CreateFab(state: BrowseUiState, ui: BrowseUi) {
    // The button appears only when the view is browsable and editing is allowed.
    if (!state.view.browsable || !state.canEdit) return
    FloatingActionButton(
        onClick = { ui.createOpen = true },
        containerColor = MaterialTheme.colorScheme.primary,
    ) {
        Icon(Icons.Rounded.Add, "Create")
    }
}

/**
 * Back is offered only in a browsable view whose path has more than one entry, so a one-entry path
 * shows none.
 */
@Composable
internal fun BrowseTopBar(
    state: BrowseUiState,
    ui: BrowseUi,
    viewModel: BrowseViewModel,
    avatarUrl: String?,
    onMenu: () -> Unit,
) = DriveTopBar(
    title = crumbText(state.title),
    browsable = state.view.browsable && state.path.size > 1,
    searching = state.searchActive,
    query = state.searchQuery,
    avatarUrl = avatarUrl,
    onOpenMenu = onMenu,
    onBack = { viewModel.back() },
    onOpenAccounts = { ui.accountsOpen = true },
    onOpenSearch = { viewModel.setSearchActive(true) },
    onQueryChange = viewModel::onSearchQuery,
    onCloseSearch = { viewModel.setSearchActive(false) },
)

@Composable
internal fun BrowseBottomBars(session: PlayerBridge.Session?, ui: BrowseUi) {
    // Video sessions yield null, so they get no mini-player.
    val current = if (session != null && !session.video) session.current else null
    Column {
        // The first argument is true exactly when no mini-player follows.
        TransferBar(current == null, { ui.transfersOpen = true })
        if (current != null) MiniPlayerBar(current) { ui.nowPlayingOpen = true }
    }
}
