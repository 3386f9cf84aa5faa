/*
 * Renders drive items in a fixed-column lazy grid. The column count starts from a width-based
 * default passed to ViewPrefs.columns, is handed to persistColumns whenever it changes, and is
 * replaced by whatever value the pinchToResize callback reports. In selection mode,
 * gridTrashGestures is attached and reads the items and selection through updated-state lambdas.
 * Each cell gets its selected flag from selectedIds.
 */
package com.velrevik.drive.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.velrevik.core.network.DriveItemDto
import com.velrevik.drive.data.ViewPrefs

/**
 * Grid of drive items. The column count depends on the available width and can be changed by pinching.
 */
@Composable
fun DriveGrid(
    items: List<DriveItemDto>,
    onClick: (DriveItemDto) -> Unit,
    onLongClick: (DriveItemDto) -> Unit,
    selectedIds: Set<Long> = emptySet(),
    selectionMode: Boolean = false,
    onSelectionChange: ((Set<Long>) -> Unit)? = null,
) {
    val ctx = LocalContext.current
    val gridState = rememberLazyGridState()
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The defaults follow width breakpoints: a width of 700dp falls between 600 and 900, so it
        // gives 4 columns. A width of 900dp or more gives 5, and anything under 600dp gives 2.
        val defaultCols = when {
            maxWidth >= 900.dp -> 5
            maxWidth < 600.dp -> 2
            else -> 4
        }
        // The remember has no key, so the count survives recomposition, and a later width change
        // does not reseed it from a new defaultCols.
        var cols by remember { mutableIntStateOf(ViewPrefs.columns(ctx, defaultCols)) }
        // The effect is keyed on cols, so it runs on first composition and again after every
        // change, which means the starting value is also passed to persistColumns.
        LaunchedEffect(cols) { persistColumns(ctx, cols) }

        var selectionGestures: Modifier = Modifier
        // The gestures outlive recompositions, so they read the current items and selection.
        val currentItems by rememberUpdatedState(items)
        val currentSelection by rememberUpdatedState(selectedIds)
        // Gestures are attached only when both conditions hold. Otherwise selectionGestures stays
        // the empty Modifier and adds nothing to the chain.
        if (selectionMode && onSelectionChange != null) {
            selectionGestures = Modifier.gridTrashGestures(
                state = gridState,
                itemIds = { currentItems.map { it.id } },
                current = { currentSelection },
                onChange = onSelectionChange,
                onTapIndex = { idx -> currentItems.getOrNull(idx)?.let { onClick(it) } },
                haptics = haptic,
                scope = scope,
            )
        }
        // The pinch upper bound is maxWidth divided by 80dp and truncated, so 400dp gives 5. That
        // number is raised to at least MIN_COLUMNS and then capped at MAX_COLUMNS.
        LazyVerticalGrid(
            columns = GridCells.Fixed(cols),
            state = gridState,
            contentPadding = PaddingValues(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxSize().then(selectionGestures).pinchToResize(
                min = ViewPrefs.MIN_COLUMNS,
                max = minOf(ViewPrefs.MAX_COLUMNS, (maxWidth / 80.dp).toInt().coerceAtLeast(ViewPrefs.MIN_COLUMNS)),
                columns = cols,
            ) { v -> cols = v },
        ) {
            // Ids must be unique within the list, because lazy grids reject duplicate keys. Keying
            // by id keeps each cell's state tied to its item as the list changes.
            items(items, key = { it.id }) { item ->
                DriveGridCell(
                    item = item,
                    selected = item.id in selectedIds,
                    selectionMode = selectionMode,
                    onClick = { onClick(item) },
                    onLongClick = { onLongClick(item) },
                )
            }
        }
    }
}
