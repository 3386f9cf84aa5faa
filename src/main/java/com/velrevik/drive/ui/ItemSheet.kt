/*
 * Shows a modal bottom sheet of actions for one drive item, choosing which rows appear from the
 * trash flag, the role flags and which optional callbacks are non-null. Most rows call onDismiss
 * and then their action callback. Rename and notes rows instead set local flags that open a
 * TextDialog. Confirming that dialog clears its flag, dismisses the sheet and passes on the
 * trimmed text. SheetRow draws each tappable row, and TextDialog keeps its own edited text, seeded
 * from the initial value.
 */
package com.velrevik.drive.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velrevik.core.network.DriveItemDto
import com.velrevik.drive.R

// ===== Item menu (bottom sheet) =============================================================

/**
 * The full item menu as a bottom sheet. Actions appear only when the user's role allows them
 * (`canEdit` = owner/editor, `isOwner` = owner only).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemSheet(
    item: DriveItemDto,
    inTrash: Boolean,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
    onStar: () -> Unit,
    onRename: (String) -> Unit,
    onNotes: (String) -> Unit,
    onMove: () -> Unit,
    onDownload: () -> Unit,
    onCopyLink: (() -> Unit)?,
    onDelete: () -> Unit,
    onRestore: () -> Unit,
    onDeleteForever: (() -> Unit)? = null,
    onPin: () -> Unit,
    onShare: () -> Unit,
    onCustomize: (() -> Unit)?,
    canEdit: Boolean = true,
    isOwner: Boolean = true,
    onRemoveShare: (() -> Unit)? = null,
) {
    // These flags are remembered, so they survive recomposition while the sheet is shown; they are
    // the only state this composable owns.
    var renameOpen by remember { mutableStateOf(false) }
    var notesOpen by remember { mutableStateOf(false) }

    // On confirm, the flag is cleared first, then onDismiss asks the sheet to close, and only then
    // does onRename receive the trimmed name. Cancelling only clears the flag, so the sheet stays
    // open underneath.
    if (renameOpen) TextDialog(
        title = stringResource(R.string.action_rename),
        initial = item.name,
        confirm = stringResource(R.string.action_rename),
        onDismiss = { renameOpen = false },
        onConfirm = {
            renameOpen = false
            onDismiss()
            onRename(it)
        },
    )
    // The title follows hasNotes, the field starts from the notes or from an empty string when
    // they are null, and singleLine false gives a field at least four lines tall.
    if (notesOpen) TextDialog(
        title = stringResource(if (item.hasNotes) R.string.label_notes else R.string.action_add_notes),
        initial = item.notes.orEmpty(),
        confirm = stringResource(R.string.action_save),
        singleLine = false,
        onDismiss = { notesOpen = false },
        onConfirm = {
            notesOpen = false
            onDismiss()
            onNotes(it)
        },
    )

    // A swipe-down or a tap outside the sheet calls onDismiss directly, with no action callback.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Item header: icon, then the name.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
        ) {
            // The icon is decorative, since the name beside it already identifies the item, so it
            // has no content description.
            Icon(
                painter = painterResource(if (item.isFolder) R.drawable.ic_item_folder else R.drawable.ic_item_file),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(22.dp),
            )
            // A long name is cut to a single line ending in an ellipsis rather than wrapping.
            Text(
                item.name, style = MaterialTheme.typography.titleMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                modifier = Modifier.padding(start = 12.dp),
            )
        }
        HorizontalDivider(Modifier.padding(vertical = 6.dp))

        // Inside the trash only Restore and the optional Delete forever appear, and neither
        // canEdit nor isOwner is checked here.
        if (inTrash) {
            SheetRow(stringResource(R.string.action_restore)) { onDismiss(); onRestore() }
            // The caller hides Delete forever by leaving onDeleteForever null.
            if (onDeleteForever != null) {
                SheetRow(stringResource(R.string.action_delete_forever), isError = true) {
                    onDismiss(); onDeleteForever()
                }
            }
        } else {
            // Open is offered only for folders.
            if (item.isFolder) SheetRow(stringResource(R.string.action_open)) { onDismiss(); onOpen() }

            // Owner-only actions.
            if (isOwner) {
                // The label flips on is_starred, but the same onStar callback is used both ways,
                // so the caller decides which way to toggle.
                SheetRow(
                    text = stringResource(if (item.is_starred) R.string.action_remove_starred else R.string.action_add_starred),
                    icon = Icons.Filled.Star,
                ) { onDismiss(); onStar() }

                // As with starring, one onPin callback serves both pin and unpin.
                SheetRow(stringResource(if (item.isPinned()) R.string.action_unpin else R.string.action_pin)) {
                    onDismiss(); onPin()
                }

                // Share is owner-only.
                SheetRow(stringResource(R.string.action_share)) { onDismiss(); onShare() }

                // Customise needs both ownership and a non-null callback.
                if (onCustomize != null) SheetRow(stringResource(R.string.action_customise_folder)) {
                    onDismiss(); onCustomize()
                }
            }

            // Rename is visible to non-owner editors too.
            if (canEdit) SheetRow(stringResource(R.string.action_rename)) { renameOpen = true }

            // Notes add/view is owner-only.
            if (isOwner) SheetRow(stringResource(if (item.hasNotes) R.string.action_view_notes else R.string.action_add_notes)) {
                // Like the Rename row, this row does not call onDismiss, so the dialog opens over
                // the still-visible sheet.
                notesOpen = true
            }

            // Move is visible to non-owner editors too.
            if (canEdit) SheetRow(stringResource(R.string.action_move)) { onDismiss(); onMove() }

            // Download/copy-link are available to viewers too.
            SheetRow(stringResource(R.string.action_download)) { onDismiss(); onDownload() }
            // Copy link depends only on the callback being present, with no role check.
            if (onCopyLink != null) SheetRow(stringResource(R.string.action_copy_link)) {
                onDismiss(); onCopyLink()
            }

            // Manage sharing, shown whenever the caller provides it.
            if (onRemoveShare != null) {
                // This row is gated only by the callback, not by canEdit or isOwner.
                SheetRow(stringResource(R.string.action_remove_shared)) { onDismiss(); onRemoveShare() }
            }
            // With canEdit and isOwner both false, a folder shows only Open and Download, plus
            // Copy link or Remove share if those callbacks are given.
            if (canEdit) {
                SheetRow(stringResource(R.string.action_move_to_trash), isError = true) {
                    onDismiss(); onDelete()
                }
            }
        }
        // The bottom padding on an empty Spacer leaves 20dp of blank space under the last row.
        Spacer(Modifier.padding(bottom = 20.dp))
    }
}

/** A sheet action button: optional icon, then a text label. */
@Composable
private fun SheetRow(
    text: String,
    icon: ImageVector? = null,
    isError: Boolean = false,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the whole padded row, not just the label, responds to
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is drawn only when set; the label then gets a start gap after it.
        if (icon != null) Icon(
            imageVector = icon, contentDescription = null,
            tint = MaterialTheme.colorScheme.outline, modifier = Modifier
                .size(18.dp)
                .padding(end = 0.dp),
        )
        // Destructive rows use the error colour. With an icon, the label starts 30dp further right
        // (18dp icon plus 12dp gap) than on a row without one.
        Text(
            text, style = MaterialTheme.typography.bodyLarge,
            color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(start = if (icon != null) 12.dp else 0.dp),
        )
    }
}

/** A dialog with one text field; the confirmed text is trimmed. */
@Composable
private fun TextDialog(
    title: String,
    initial: String,
    confirm: String,
    singleLine: Boolean = true,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // remember has no key, so initial is read only when the dialog enters composition. Each time
    // the dialog is reopened, it starts again from the current item values.
    var value by remember { mutableStateOf(initial) }

    // Confirming trims the text, so "  report.pdf " is passed on as "report.pdf". A blank field is
    // passed on as an empty string, because nothing here blocks it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(value.trim()) }) { Text(confirm) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
        },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = singleLine,
                minLines = if (singleLine) 1 else 4,
            )
        },
    )
}
