package com.velrevik.drive.ui

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velrevik.drive.R
import com.velrevik.drive.data.ViewPrefs
import com.velrevik.drive.transfers.BatteryHint
import com.velrevik.drive.transfers.TransferCenter
import com.velrevik.drive.transfers.TransferStore

/** The Browse screen's side effects. */
@Composable
internal fun BrowseEffects(
    state: BrowseUiState,
    ui: BrowseUi,
    viewModel: BrowseViewModel,
    snackbar: SnackbarHostState,
    openShared: Pair<Long, String>?,
    onSharedConsumed: () -> Unit,
) {
    val context = LocalContext.current
    // Resolved here because stringResource can only be called during composition, not inside the
    // collecting coroutine.
    val undoLabel = stringResource(R.string.action_undo)

    // A selection never survives leaving its view.
    LaunchedEffect(state.view) { ui.clearSelection() }

    // Restore the sort the user last chose.
    LaunchedEffect(viewModel) { viewModel.setSort(ViewPrefs.sort(context)) }

    // Something shared into the app → open it, then report it consumed.
    LaunchedEffect(openShared) {
        openShared?.let { viewModel.openShared(it.first, it.second); onSharedConsumed() }
    }

    // Battery-exemption hint: when a transfer is active or one failed as interrupted.
    val transferItems by TransferCenter.items.collectAsStateWithLifecycle()
    // Keyed on the list size only, so this reruns when transfers are added or removed, not when an
    // existing one changes stage.
    LaunchedEffect(transferItems.size) {
        val activeNow = transferItems.any { it.stage == TransferCenter.Stage.Active }
        val interrupted = transferItems.any { it.stage == TransferCenter.Stage.Failed && it.error == TransferStore.INTERRUPTED }
        // Each shouldPrompt call runs only when its transfer condition holds.
        if ((activeNow && BatteryHint.shouldPrompt(context)) ||
            (interrupted && BatteryHint.shouldPrompt(context, true))
        ) ui.batteryHint = true
    }

    // Notices from any action → snackbar; an undoable one gets an Undo button that restores its ids.
    LaunchedEffect(viewModel) {
        // showSnackbar suspends until the snackbar is dismissed or its action pressed, so notices
        // show one at a time, in order.
        viewModel.notices.collect { notice ->
            if (notice.undoIds.isEmpty()) {
                snackbar.showSnackbar(noticeText(context, notice))
            } else {
                val result = snackbar.showSnackbar(
                    noticeText(context, notice),
                    actionLabel = undoLabel,
                    duration = SnackbarDuration.Long,
                )
                // Only an Undo tap restores; a timeout or swipe leaves the action in place.
                if (result == SnackbarResult.ActionPerformed) viewModel.restoreMany(notice.undoIds)
            }
        }
    }
}
