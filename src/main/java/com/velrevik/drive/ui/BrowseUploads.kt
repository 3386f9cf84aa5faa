/*
 * Provides the browse screen's two upload pickers, both aimed at the folder currently shown in
 * state. Picked files go to UploadService, while a picked folder tree is uploaded in the caller's
 * scope and then refreshed. Finished uploads into the current folder, reported by TransferCenter,
 * also trigger a refresh.
 */
package com.velrevik.drive.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import com.velrevik.drive.transfers.TransferCenter
import com.velrevik.drive.transfers.UploadService
import com.velrevik.drive.transfers.uploadFolderTree
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun rememberUploadPickers(
    state: BrowseUiState,
    viewModel: BrowseViewModel,
    scope: CoroutineScope,
    pendingUploads: List<Uri>,
    onUploadsConsumed: () -> Unit,
): UploadPickers {
    val context = LocalContext.current
    val pickUploads = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isNotEmpty()) UploadService.enqueue(context, uris, state.current.id)
    }
    val pickFolderTree = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { treeUri ->
        if (treeUri != null) {
            scope.launch {
                // runCatching swallows a failed tree upload, so the refresh below still runs.
                runCatching { uploadFolderTree(context, treeUri, state.current.id) }
                viewModel.refresh()
            }
        }
    }
    // Enqueue uploads handed in from outside into the current folder, then mark them consumed.
    LaunchedEffect(pendingUploads) {
        if (pendingUploads.isNotEmpty()) {
            UploadService.enqueue(context, pendingUploads, state.current.id)
            // Clearing the list lets a later batch change the key and run this effect again.
            onUploadsConsumed()
        }
    }
    // Refresh when an upload lands in the folder we're viewing.
    val transfers by TransferCenter.items.collectAsState()
    val landedHere = transfers.count {
        it.stage == TransferCenter.Stage.Done &&
            it.direction == TransferCenter.Direction.Up &&
            it.parentId == state.current.id
    }
    // Keyed on the count, so each newly finished upload here (e.g. 1 to 2) refreshes again.
    LaunchedEffect(landedHere) { if (landedHere > 0) viewModel.refresh() }
    return UploadPickers(
        { pickUploads.launch(arrayOf("*/*")) },
        { pickFolderTree.launch(null) },
    )
}
