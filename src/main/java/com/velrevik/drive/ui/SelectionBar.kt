/*
 * Draws a single full-width toolbar row for a selection. The only state it keeps is whether the
 * options menu is open. Every button and menu item hands off to a caller-supplied callback, so the
 * caller owns the selection and the count shown. The count label takes up the spare width, which
 * keeps the action buttons together at the trailing edge.
 */
package com.velrevik.drive.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.velrevik.drive.R

/**
 * Action strip for an active selection: clear, restore, delete and a menu
 * with select all, deselect all and invert.
 */
@Composable
fun SelectionBar(
    selectedCount: Int,
    onClear: () -> Unit,
    onRestore: () -> Unit,
    onDelete: () -> Unit,
    onSelectAll: () -> Unit,
    onDeselectAll: () -> Unit,
    onInvert: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Clearing only invokes onClear; the bar changes nothing itself and shows whatever
        // selectedCount the caller passes on the next recomposition.
        IconButton(onClick = onClear) {
            Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.action_clear_selection))
        }
        // weight(1f) gives this label all the width the fixed-size buttons leave, so with
        // Arrangement.Start the buttons after it still end up at the right edge; selectedCount is
        // the format argument of selection_count.
        Text(
            stringResource(R.string.selection_count, selectedCount),
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
        // Restore and delete call their callbacks directly, with no confirmation and no check of
        // selectedCount in this bar.
        TextButton(onClick = onRestore) { Text(stringResource(R.string.action_restore)) }
        TextButton(onClick = onDelete) { Text(stringResource(R.string.action_delete_forever)) }
        // The Box anchors the DropdownMenu to the checklist button, so the menu opens at that
        // button.
        Box {
            // The open flag lives only in this composition through remember; callers cannot see or
            // set it, and it starts false again if the Box leaves composition.
            var open by remember { mutableStateOf(false) }
            IconButton(onClick = { open = true }) {
                Icon(Icons.Outlined.Checklist, contentDescription = stringResource(R.string.action_selection_options))
            }
            // A tap outside the menu or a back press ends up here and only closes the menu; no
            // selection callback runs.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Each item closes the menu before calling its callback, so the menu is already
                // hidden when the caller changes the selection.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.action_select_all)) },
                    onClick = { open = false; onSelectAll() },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.action_deselect_all)) },
                    onClick = { open = false; onDeselectAll() },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.action_invert_selection)) },
                    onClick = { open = false; onInvert() },
                )
            }
        }
    }
}
