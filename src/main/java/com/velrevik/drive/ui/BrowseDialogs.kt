/*
 * Shows the browse screen's modal dialogs. Each one is driven by a flag or nullable field on
 * BrowseUi or BrowseUiState, and answering the dialog resets that field so it leaves on the next
 * recomposition. The delete confirmations share the private Destructive helper, and each confirm
 * passes a list of ids to viewModel.deleteForever. If several flags are set at once, each dialog
 * is composed.
 */
package com.velrevik.drive.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.velrevik.drive.R
import com.velrevik.drive.transfers.BatteryHint

/**
 * The modal dialogs of the browse screen: the battery hint, a non-dismissable "working…"
 * dialog and the confirmations for deleting items forever.
 */
@Composable
fun BrowseDialogs(
    state: BrowseUiState,
    ui: BrowseUi,
    viewModel: BrowseViewModel,
) {
    val context = LocalContext.current

    // Every way out of the battery hint (dismiss, open settings, not now) calls
    // BatteryHint.markShown, so the hint counts as seen however it closes.
    if (ui.batteryHint) {
        AlertDialog(
            onDismissRequest = {
                ui.batteryHint = false
                BatteryHint.markShown(context)
            },
            title = { Text(stringResource(R.string.battery_title)) },
            text = { Text(BatteryHint.message(context)) },
            confirmButton = {
                TextButton({
                    BatteryHint.markShown(context)
                    ui.batteryHint = false
                    BatteryHint.openSettings(context)
                }) { Text(stringResource(R.string.action_open_settings)) }
            },
            dismissButton = {
                TextButton({
                    ui.batteryHint = false
                    BatteryHint.markShown(context)
                }) { Text(stringResource(R.string.action_not_now)) }
            },
        )
    }

    // Non-dismissable "working…" dialog while state.working is set.
    state.working?.let { w ->
        val label = pluralStringResource(w.textRes, w.count, w.count)
        // Empty onDismissRequest and confirmButton give the dialog no buttons and ignore back or
        // outside taps, so it stays until state.working turns null.
        AlertDialog(
            onDismissRequest = {},
            title = { Text(label) },
            text = { CircularProgressIndicator() },
            confirmButton = {},
        )
    }

    // Emptying the trash deletes every id in state.items. The warning counts that same list, so
    // three items give the item_count plural for 3 inside delete_forever_warning.
    if (ui.confirmEmptyTrash) {
        Destructive(
            title = stringResource(R.string.confirm_empty_trash),
            body = stringResource(
                R.string.delete_forever_warning,
                pluralStringResource(R.plurals.item_count, state.items.size, state.items.size),
            ),
            onDismiss = { ui.confirmEmptyTrash = false },
            onConfirm = {
                ui.confirmEmptyTrash = false
                viewModel.deleteForever(state.items.map { it.id })
            },
        )
    }

    if (ui.confirmDeleteSelected) {
        // Exactly one selected item uses the singular confirm_delete_item string; four use the
        // confirm_delete_items plural with count 4.
        val title = if (ui.selected.size == 1) {
            stringResource(R.string.confirm_delete_item)
        } else {
            pluralStringResource(R.plurals.confirm_delete_items, ui.selected.size, ui.selected.size)
        }
        // On confirm, the ids are copied with toList before clearSelection runs, so deleteForever
        // receives the selection as it stood.
        Destructive(
            title = title,
            body = stringResource(R.string.confirm_cant_undo),
            onDismiss = { ui.confirmDeleteSelected = false },
            onConfirm = {
                ui.confirmDeleteSelected = false
                viewModel.deleteForever(ui.selected.toList())
                ui.clearSelection()
            },
        )
    }

    // The target's name, wrapped in curly quotes, fills the same delete_forever_warning text that
    // the trash dialog fills with a count.
    ui.confirmDeleteForever?.let { target ->
        Destructive(
            title = stringResource(R.string.confirm_delete_forever),
            body = stringResource(R.string.delete_forever_warning, "“${target.name}”"),
            onDismiss = { ui.confirmDeleteForever = null },
            onConfirm = {
                ui.confirmDeleteForever = null
                viewModel.deleteForever(listOf(target.id))
            },
        )
    }
}

/**
 * Both a dismiss request and Cancel call onDismiss, and the confirm button is always labelled with
 * action_delete.
 */
@Composable
private fun Destructive(
    title: String,
    body: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(body) },
        confirmButton = {
            TextButton(onConfirm) { Text(stringResource(R.string.action_delete)) }
        },
        dismissButton = {
            TextButton(onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}
