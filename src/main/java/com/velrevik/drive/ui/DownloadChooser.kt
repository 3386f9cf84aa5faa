/*
 * Shows a dialog that lets the user choose how to download a drive item: through the app's own
 * DownloadService, through any app that opens the URL, or through ADM or ADM Pro when those
 * packages have a launch intent. Each option closes the dialog first and then runs its action. A
 * missing MIME type falls back to a generic binary type.
 */
package com.velrevik.drive.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velrevik.core.network.DriveItemDto
import com.velrevik.drive.R
import com.velrevik.drive.transfers.DownloadService

private const val ADM = "com.dv.adm"
private const val ADM_PRO = "com.dv.adm.pay"

@Composable
fun DownloadChooser(item: DriveItemDto, url: String, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val pm = ctx.packageManager
    // Both package checks are remembered, so they run when the dialog first composes and not on
    // every recomposition. An app installed while the dialog is open only appears after it is
    // reopened.
    val hasAdm = remember { pm.getLaunchIntentForPackage(ADM) != null }
    val hasAdmPro = remember { pm.getLaunchIntentForPackage(ADM_PRO) != null }
    val mime = item.mime_type ?: "application/octet-stream"
    // Folders are downloaded as zip archives
    val name = if (item.isFolder) item.name + ".zip" else item.name

    @Composable
    fun option(label: String, sub: String, action: () -> Unit) = Column(
        Modifier.fillMaxWidth().clickable { onDismiss(); action() }.padding(vertical = 10.dp)) {
        Text(label, style = MaterialTheme.typography.bodyLarge)
        Text(sub, color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text(stringResource(R.string.action_download_with)) },
        text = {
            Column {
                option(stringResource(R.string.app_name), stringResource(R.string.download_via_drive)) {
                    DownloadService.enqueue(ctx, url, name, mime)
                }
                option(stringResource(R.string.label_browser), stringResource(R.string.download_via_browser)) {
                    // No package is set here, so the system resolves which app handles the URL.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
                if (hasAdm) option("ADM", "Advanced Download Manager") { sendToAdm(ctx, ADM, url) }
                if (hasAdmPro) option("ADM Pro", "Advanced Download Manager Pro") { sendToAdm(ctx, ADM_PRO, url) }
            }
        },
    )
}

private fun sendToAdm(context: Context, pkg: String, url: String) {
    // setPackage limits the view intent to the given ADM package, and FLAG_ACTIVITY_NEW_TASK
    // allows the start from a context that is not an Activity.
    context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(pkg)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
