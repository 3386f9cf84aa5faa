/*
 * Manages one item's sharing in a bottom sheet. The sheet loads the permission list together with
 * a fresh copy of the item, hands the list to SharePeople and offers a public-link switch.
 * Reloading is driven by the reloads counter: each bump restarts the LaunchedEffect, which cancels
 * any load still running and fetches both again. Errors pass through two fields: lastError
 * collects what SharePeople reports and message is what the sheet shows, and the switch writes
 * message directly. loadFailed and whether people has loaded choose between an error line, a
 * spinner and the content, in that order.
 */
package com.velrevik.drive.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velrevik.core.network.DriveItemDto
import com.velrevik.core.network.SharePermissionDto
import com.velrevik.drive.R
import com.velrevik.drive.data.DriveSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Sharing for one item: the people with access ([SharePeople]) and the public link. Both are
 * loaded from the server when the sheet opens and again after every change.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareSheet(item: DriveItemDto, onDismiss: () -> Unit) {
    // The scope is tied to the sheet's composition, so a setPublic call still running when the
    // sheet goes away is cancelled.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val failed = stringResource(R.string.err_action_failed)
    // The counter's value means nothing by itself; it only serves as the effect's key.
    var reloads by remember { mutableIntStateOf(0) }
    // Null means the list has not loaded yet and shows the spinner. Once loaded it is never reset
    // to null, so during later reloads the previous list stays on screen.
    var people by remember { mutableStateOf<List<SharePermissionDto>?>(null) }
    // The item as the server holds it now, for its is_public and share_id.
    var current by remember { mutableStateOf(item) }
    var loadFailed by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var lastError by remember { mutableStateOf<String?>(null) }

    // A load cancelled by the next change's reload is no failure: marking it one would drop the
    // people section, and its invite row's state, until that reload lands.
    LaunchedEffect(reloads) {
        runCatching {
            val api = DriveSession.api
            // The item is refreshed by listing its parent and picking it out by id. If it is not
            // in that list, fresh is null and current keeps its last value. Both calls share one
            // runCatching, so a failure in either discards both results.
            api.permissions(item.id) to api.list(item.parent_id).firstOrNull { it.id == item.id }
        }.onSuccess { (p, fresh) ->
            people = p
            fresh?.let { current = it }
            // A successful load clears an earlier failure, which brings the content back.
            loadFailed = false
        }.onFailure { if (it !is CancellationException) loadFailed = true }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text(
            stringResource(R.string.share_title, item.name), style = MaterialTheme.typography.titleMedium,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        )
        HorizontalDivider(Modifier.padding(vertical = 6.dp))
        // people is copied to a local so the when below can smart-cast it to non-null.
        val loaded = people
        when {
            // loadFailed is checked first, so a failed reload replaces the whole content,
            // including a list that had already loaded, with the error line.
            loadFailed -> Text(
                stringResource(R.string.err_load_sharing), color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            )
            loaded == null -> CircularProgressIndicator(Modifier.padding(20.dp))
            else -> {
                // SharePeople calls onChanged after every change, right after onError when it
                // failed, so the message shown is the last change's own: its error, or none.
                SharePeople(item.id, loaded, onChanged = { message = lastError; lastError = null; reloads++ },
                    onError = { lastError = it })
                // message holds the outcome of the latest change. onChanged copies lastError into
                // it, which is null after a success, and a successful switch toggle clears it.
                message?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(horizontal = 20.dp))
                }
                HorizontalDivider(Modifier.padding(vertical = 6.dp))
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.share_anyone_link), style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.weight(1f))
                    // checked follows current.is_public from the server rather than the tap. The
                    // switch flips only once setPublic answers; on failure it stays as it was and
                    // the generic failure text is shown.
                    Switch(
                        checked = current.is_public,
                        onCheckedChange = { on ->
                            scope.launch {
                                // The answer carries the new is_public and, once on, the share_id.
                                runCatching { DriveSession.api.setPublic(item.id, on) }
                                    .onSuccess { current = it; message = null }
                                    .onFailure { message = failed }
                            }
                        },
                    )
                }
                // share_id is copied to a local so the check below smart-casts it.
                val shareId = current.share_id
                // The link appears only when the item is public and has a share_id. In any other
                // case, including a public item whose answer lacked a share_id, the link-off text
                // is shown.
                if (current.is_public && shareId != null) {
                    val link = "https://share.example/s/$shareId"
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(link, style = MaterialTheme.typography.bodySmall, maxLines = 1,
                            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        // The full link is copied even though the text above may be ellipsized.
                        TextButton(onClick = { clipboard.setText(AnnotatedString(link)) }) {
                            Text(stringResource(R.string.action_copy_link))
                        }
                    }
                } else {
                    Text(stringResource(R.string.share_link_off), color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 20.dp))
                }
            }
        }
        // The bottom padding on an empty Spacer leaves 20dp of space at the end of the sheet.
        Spacer(Modifier.padding(bottom = 20.dp))
    }
}
