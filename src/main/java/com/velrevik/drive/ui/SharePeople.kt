/*
 * Renders the sharing section for one item: a row for each existing permission with a role menu
 * and a remove button, a note when the list is empty, then an invite row with an email field, a
 * role picker and an add button. Every change is sent through DriveSession.api in a coroutine from
 * the composition's scope. A failure is reported to onError with a localized message, and
 * onChanged runs afterwards whether the call succeeded or not, so the caller can reload
 * permissions. PersonRow only raises events, while SharePeople owns the network calls and the
 * invite form state; roles travel as the strings "view" and "edit".
 */
package com.velrevik.drive.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrevik.core.network.SharePermissionDto
import com.velrevik.drive.R
import com.velrevik.drive.data.DriveSession
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** People with access and their roles, followed by an invite-by-email row with a role picker. */
@Composable
fun SharePeople(itemId: Long, permissions: List<SharePermissionDto>,
                onChanged: () -> Unit, onError: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // These messages are resolved during composition because stringResource is composable and
    // cannot be called inside the coroutine lambdas below.
    val roleFailed = stringResource(R.string.err_could_not_change_role)
    val removeFailed = stringResource(R.string.err_could_not_remove_access)
    var email by remember { mutableStateOf("") }
    // The invite role starts as "view". Only the exact value "edit" shows the editor label; any
    // other value shows viewer.
    var role by remember { mutableStateOf("view") }
    // This flag belongs to the invite picker only; each PersonRow keeps its own menu flag.
    var roleMenu by remember { mutableStateOf(false) }

    Text(stringResource(R.string.share_people_access),
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        style = MaterialTheme.typography.labelLarge)
    for (p in permissions) {
        PersonRow(p,
            onRoleChange = { newRole ->
                scope.launch {
                    // runCatching keeps a failed request from escaping the coroutine, so the
                    // onChanged call below is still reached after every attempt.
                    runCatching {
                        // The body names the permission by p.id and carries the chosen role, for
                        // example "edit" after picking Editor.
                        DriveSession.api.shareUpdate(
                            itemId, JsonObject(mapOf(
                                "permissionId" to JsonPrimitive(p.id), "role" to JsonPrimitive(newRole)
                            )))
                    }.onFailure { onError(roleFailed) }
                    onChanged()
                }
            },
            onRemove = {
                scope.launch {
                    runCatching { DriveSession.api.shareRemove(itemId, p.id) }.onFailure {
                        onError(removeFailed)
                    }
                    // This refresh runs even when removal failed, so the list reflects the
                    // server's state rather than assuming the row is gone.
                    onChanged()
                }
            })
    }
    // This note appears only when the loop above drew no rows.
    if (permissions.isEmpty()) {
        Text(stringResource(R.string.share_only_you),
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 20.dp))
    }

    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the field all the width the role picker leaves over.
        OutlinedTextField(
            value = email, onValueChange = { email = it },
            placeholder = { Text(stringResource(R.string.action_add_by_email)) },
            singleLine = true, modifier = Modifier.weight(1f))
        // The Column holds the button and its menu together, so the menu opens anchored to that
        // button.
        Column {
            TextButton(onClick = { roleMenu = true }) {
                Text(stringResource(if (role == "edit") R.string.share_editor else R.string.share_viewer))
                Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(16.dp))
            }
            DropdownMenu(expanded = roleMenu, onDismissRequest = { roleMenu = false }) {
                DropdownMenuItem(text = { Text(stringResource(R.string.share_viewer)) },
                    onClick = { role = "view"; roleMenu = false })
                DropdownMenuItem(text = { Text(stringResource(R.string.share_editor)) },
                    onClick = { role = "edit"; roleMenu = false })
            }
        }
    }
    // The button is enabled only while the field contains "@". For example, "a@b" enables it and
    // "ab" does not; nothing else is checked.
    TextButton(
        onClick = {
            scope.launch {
                // The address is trimmed before sending. The field is cleared only on success, so
                // a failed invite can be corrected and retried.
                runCatching { DriveSession.api.shareAdd(itemId, email.trim(), role) }
                    .onSuccess { email = "" }
                    .onFailure { onError(context.getString(R.string.share_failed_with, email)) }
                onChanged()
            }
        },
        enabled = email.contains("@"),
        modifier = Modifier.padding(horizontal = 12.dp)
    ) { Text(stringResource(R.string.action_add_person)) }
}

/**
 * Shows one permission's email, current role and remove button, and hands role choices and removal
 * back to the caller.
 */
@Composable
private fun PersonRow(
    perm: SharePermissionDto,
    onRoleChange: (String) -> Unit,
    onRemove: () -> Unit
) {
    var menu by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(perm.email, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Column {
            TextButton(onClick = { menu = true }) {
                // The label follows perm.role from the supplied list, so it changes only after the
                // caller passes in updated permissions.
                Text(stringResource(if (perm.role == "edit") R.string.share_editor else R.string.share_viewer))
                Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(16.dp))
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = { Text(stringResource(R.string.share_viewer)) },
                    onClick = { menu = false; onRoleChange("view") })
                DropdownMenuItem(text = { Text(stringResource(R.string.share_editor)) },
                    onClick = { menu = false; onRoleChange("edit") })
            }
        }
        // onRemove is called directly on click, with no confirmation step.
        IconButton(onClick = onRemove) {
            Icon(Icons.Filled.Close, stringResource(R.string.action_remove))
        }
    }
}
