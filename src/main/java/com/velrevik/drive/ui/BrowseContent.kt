/*
 * Renders the browse screen's item area inside a pull-to-refresh container, choosing from the
 * given BrowseUiState between a loading skeleton, an error screen with retry, an empty-state
 * message, a grid or a list. BrowseContent picks the case and forwards click, long-press and
 * selection callbacks, while ItemList builds the list case. The caller owns the selected set: it
 * is only read here, and changes go out through onSelectedChange. In the trash view, list
 * selection comes from gestures on the whole list instead of from each row.
 */
package com.velrevik.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velrevik.core.designsystem.components.FullScreenMessage
import com.velrevik.core.designsystem.components.ReadableWidth
import com.velrevik.core.network.DriveItemDto
import com.velrevik.drive.R
import kotlinx.coroutines.CoroutineScope

/** The pull-to-refreshable item area — list or grid, or a status screen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrowseContent(
    state: BrowseUiState,
    gridMode: Boolean,
    selected: Set<Long>,
    scope: CoroutineScope,
    onSelectedChange: (Set<Long>) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onClickItem: (DriveItemDto) -> Unit,
    onLongPressItem: (DriveItemDto) -> Unit,
) {
    PullToRefreshBox(
        isRefreshing = state.refreshing,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize(),
    ) {
        // The branches are checked in order. A skeleton shows only while loading with no items
        // yet, so a reload over an existing listing keeps it on screen. An error then hides any
        // items, and the empty state comes before either layout.
        when {
            state.loading && state.items.isEmpty() -> if (gridMode) {
                SkeletonDriveGrid()
            } else {
                SkeletonDriveList()
            }
            state.error != null -> FullScreenMessage(
                title = stringResource(R.string.err_load_drive),
                message = state.error,
                actionLabel = stringResource(R.string.action_retry),
                onAction = onRetry,
            )
            state.items.isEmpty() -> FullScreenMessage(
                title = when {
                    state.searchActive -> stringResource(R.string.empty_no_results)
                    // The shared-with-me root is recognised by a null current id. An empty folder
                    // inside a shared folder falls through to the generic texts.
                    state.view is DriveView.SharedWithMe && state.current.id == null ->
                        stringResource(R.string.empty_no_shared)
                    state.view is DriveView.Trash -> stringResource(R.string.empty_trash)
                    else -> stringResource(R.string.empty_nothing_here)
                },
                message = when {
                    state.searchActive -> stringResource(R.string.empty_try_different)
                    state.view is DriveView.SharedWithMe && state.current.id == null ->
                        stringResource(R.string.empty_shared_body)
                    state.view is DriveView.Trash -> stringResource(R.string.empty_trash_body)
                    // Only the body text depends on canEdit; the title for a read-only folder is
                    // still the generic one.
                    !state.canEdit -> stringResource(R.string.empty_folder)
                    else -> stringResource(R.string.empty_view)
                },
            )
            // The grid gets the selection set and callback directly, with selection mode switched
            // on only in the trash view.
            gridMode -> DriveGrid(
                items = state.items,
                onClick = onClickItem,
                onLongClick = onLongPressItem,
                selectedIds = selected,
                selectionMode = state.view is DriveView.Trash,
                onSelectionChange = onSelectedChange,
            )
            else -> ItemList(state, selected, scope, onSelectedChange, onClickItem, onLongPressItem)
        }
    }
}

/**
 * Lists the items in a ReadableWidth column whose scroll state is remembered across
 * recompositions. In trash, the gesture modifier needs that same list state to map touches to
 * rows.
 */
@Composable
private fun ItemList(
    state: BrowseUiState,
    selected: Set<Long>,
    scope: CoroutineScope,
    onSelectedChange: (Set<Long>) -> Unit,
    onClickItem: (DriveItemDto) -> Unit,
    onLongPressItem: (DriveItemDto) -> Unit,
) {
    ReadableWidth {
        val listState = rememberLazyListState()
        val haptic = LocalHapticFeedback.current
        val trash = state.view is DriveView.Trash
        // The gestures outlive recompositions, so they read the current listing and selection.
        val items by rememberUpdatedState(state.items)
        val current by rememberUpdatedState(selected)
        // In trash the list itself carries the selection gestures; elsewhere it gets a plain modifier.
        val trashGestures =
            if (trash) {
                // Ids and selection are passed as lambdas so each gesture sees the latest values.
                // A tap index outside the current listing, such as one below the last row, is
                // dropped by getOrNull instead of failing.
                Modifier.listTrashGestures(
                    state = listState,
                    itemIds = { items.map { it.id } },
                    current = { current },
                    onChange = onSelectedChange,
                    onTapIndex = { idx -> items.getOrNull(idx)?.let { onClickItem(it) } },
                    haptics = haptic,
                    scope = scope,
                )
            } else {
                Modifier
            }
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().then(trashGestures),
        ) {
            // Rows are keyed by item id, so a row keeps its place and state when the listing
            // reorders. Compose rejects duplicate keys, so ids must be unique within a listing.
            items(state.items, key = { it.id }) { item ->
                Box(
                    modifier = Modifier.background(
                        if (item.id in selected) {
                            // Selected rows get a half-transparent secondaryContainer tint; the
                            // highlight reads the selected parameter, so it updates on the next
                            // recomposition.
                            MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.5f)
                        } else {
                            Color.Transparent
                        },
                    ),
                ) {
                    // Outside trash, a tap opens the item and the menu action reuses the
                    // long-press callback. In trash both are null, so the row has no handlers of
                    // its own.
                    DriveRow(
                        item = item,
                        // In trash, taps are handled by the list gestures above.
                        onClick = if (trash) null else ({ onClickItem(item) }),
                        onOpenMenu = if (trash) null else ({ onLongPressItem(item) }),
                    )
                }
                // A thin divider follows every row, including the last one.
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = MaterialTheme.colorScheme.outlineVariant,
                )
            }
        }
    }
}
