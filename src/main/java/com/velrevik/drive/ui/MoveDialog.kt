/*
 * Shows a dialog for choosing the destination folder of a move, with its own folder browsing. The
 * dialog state is a stack of crumbs whose last entry is the folder currently shown; the root crumb
 * has a null id. Each change to the stack reloads that folder's children through
 * DriveSession.api.list and keeps only folders other than the item being moved. Confirming passes
 * the last crumb's id to onMove, which is null at the root, and then calls onDismiss.
 */
package com.velrevik.drive.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velrevik.core.network.DriveItemDto
import com.velrevik.drive.R
import com.velrevik.drive.data.DriveSession

/**
 * The moving item is used only to hide itself from the folder list. The caller receives at most
 * one onMove call per confirmation, and onDismiss always follows it.
 */
@Composable
fun MoveDialog(moving: DriveItemDto, onDismiss: () -> Unit, onMove: (targetId: Long?) -> Unit) {
    // Independent browse path for the dialog, starting at My Drive.
    var path by remember { mutableStateOf(listOf(Crumb(null, titleRes = R.string.nav_my_drive))) }
    // Starts empty, so the no-subfolders message shows until the first load finishes.
    var folders by remember { mutableStateOf(emptyList<DriveItemDto>()) }

    // Keyed on path, so each push or pop restarts the load for the new last crumb and cancels a
    // load still in flight for the old one.
    LaunchedEffect(path) {
        // Any exception from the list call becomes an empty list, so a failed fetch looks the same
        // as a folder with no subfolders.
        folders = runCatching { DriveSession.api.list(path.last().id) }
            .getOrDefault(emptyList())
            .filter { it.isFolder && it.id != moving.id }   // can't move a folder into itself
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The back arrow appears only below the root, so the root crumb can never be
                // popped and the path never becomes empty.
                if (path.size > 1) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        stringResource(R.string.action_up),
                        modifier = Modifier.size(20.dp).clickable { path = path.dropLast(1) },
                    )
                }
                Text(
                    crumbText(path.last()),
                    modifier = Modifier.padding(start = if (path.size > 1) 10.dp else 0.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
            ) {
                // This message covers an empty folder, a failed load and a pending first load
                // alike.
                if (folders.isEmpty()) {
                    Text(stringResource(R.string.empty_no_subfolders), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                folders.forEach { f ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // Drilling in appends a crumb holding the folder's id and name, and
                            // that path change triggers the reload effect.
                            path = path + Crumb(f.id, f.name)
                        }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_item_folder),
                            null,
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Text(f.name, modifier = Modifier.padding(start = 12.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onMove(path.last().id); onDismiss() }) { Text("Move here") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
