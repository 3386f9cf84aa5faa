/*
 * Shows a Compose alert dialog listing the accounts from the account manager, with the current
 * drive session's account highlighted, and offers to switch, add or manage accounts. Each action
 * calls onDismiss before its own callback, so the dialog is closed before the caller acts. The
 * account list is read once, when the dialog enters composition, and is not reloaded while it
 * stays open.
 */
package com.velrevik.drive.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.core.designsystem.components.VelrevikAvatar
import com.velrevik.drive.R
import com.velrevik.drive.data.DriveSession

/**
 * Dialog listing the device accounts, with actions to switch, add or manage accounts.
 */
@Composable
fun DriveAccountsDialog(onDismiss: () -> Unit, onSwitch: (String) -> Unit, onAdd: () -> Unit, onManage: () -> Unit) {
    val context = LocalContext.current
    val manager = remember { VelrevikAccountManager(context) }
    // Remembered with the manager, so both are built once per dialog instance rather than on every
    // recomposition; account changes appear only after the dialog is shown again.
    val accounts = remember { manager.accounts() }
    // Read on every recomposition, unlike the list; if it is null, no row counts as selected.
    val current = DriveSession.accountEmail

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(stringResource(android.R.string.cancel)) } },
        title = { Text(stringResource(R.string.accounts_title)) },
        text = {
            Column {
                accounts.forEach { account ->
                    val selected = account.name.equals(current, ignoreCase = true)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !selected) { onDismiss(); onSwitch(account.name) }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        VelrevikAvatar(account.name, manager.userFor(account)?.resolvedAvatarUrl, selected, size = 34.dp)
                        Column(Modifier.padding(start = 12.dp)) {
                            // Falls back to the account name when userFor gives null or no display
                            // name.
                            Text(manager.userFor(account)?.displayName ?: account.name,
                                style = MaterialTheme.typography.bodyLarge,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
                            Text(account.name, style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                HorizontalDivider(Modifier.padding(vertical = 6.dp))
                TextButton({ onDismiss(); onAdd() }) { Text(stringResource(R.string.action_add_account)) }
                TextButton({ onDismiss(); onManage() }) { Text(stringResource(R.string.action_manage_accounts)) }
            }
        },
    )
}
