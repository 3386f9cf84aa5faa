/*
 * Renders one row of the transfer list for an upload or a download: a file-type glyph, the name, a
 * status line with an optional progress bar, and a trailing widget chosen by stage. TransferRow
 * reads the item's stage to pick both the status text and the trailing widget, and hands Active
 * and Paused items to TransferControls. TransferControls sends pause, resume and cancel taps to
 * UploadService or DownloadService according to the item's direction. FileGlyph tints a file icon
 * from fileTypeMeta and toneColors, following the system dark theme.
 */
package com.velrevik.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.velrevik.drive.R
import com.velrevik.drive.data.fileTypeMeta
import com.velrevik.drive.data.toneColors
import com.velrevik.drive.transfers.DownloadService
import com.velrevik.drive.transfers.TransferCenter
import com.velrevik.drive.transfers.TransferFormat
import com.velrevik.drive.transfers.UploadService

@Composable
fun TransferRow(item: TransferCenter.Item) {
    // Captured during composition because the retry click lambda runs outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FileGlyph(item.name, 34.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(item.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Done shows the final size from item.total. Failed shows the named error when
            // transferErrorText returns non-null, and the generic failure string otherwise. Every
            // other stage gets the line built by TransferFormat.line.
            val status = when (item.stage) {
                TransferCenter.Stage.Done -> stringResource(R.string.state_finished_size, TransferFormat.bytes(item.total))
                TransferCenter.Stage.Failed -> transferErrorText(item.error)?.let { stringResource(R.string.transfer_failed_named, it) }
                    ?: stringResource(R.string.state_failed)
                else -> TransferFormat.line(context, item)
            }
            Text(status, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The bar appears only for unfinished items with a positive total, so an item whose
            // total is zero never shows a bar.
            if (item.stage != TransferCenter.Stage.Done && item.total > 0) {
                Spacer(Modifier.height(6.dp))
                // The progress is passed as a lambda, so item.fraction is read when the indicator
                // draws.
                LinearProgressIndicator(progress = { item.fraction }, modifier = Modifier.fillMaxWidth().height(3.dp))
            }
        }
        Spacer(Modifier.width(8.dp))
        when (item.stage) {
            TransferCenter.Stage.Done -> Icon(
                Icons.Default.Check, null,
                Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary,
            )
            // A retry button appears only when canRetry is set. Otherwise a warning icon, labelled
            // with the failure string, is the only cue.
            TransferCenter.Stage.Failed -> if (item.canRetry) {
                TextButton(onClick = {
                    if (item.direction == TransferCenter.Direction.Up) UploadService.retry(context, item.id)
                    else DownloadService.retry(context, item.id)
                }) { Text(stringResource(R.string.action_retry)) }
            } else {
                Icon(Icons.Default.Warning, stringResource(R.string.state_failed),
                    Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error)
            }
            TransferCenter.Stage.Active, TransferCenter.Stage.Paused -> TransferControls(item)
        }
    }
}

@Composable
fun TransferControls(item: TransferCenter.Item, compact: Boolean = false) {
    val context = LocalContext.current
    val isUpload = item.direction == TransferCenter.Direction.Up
    val paused = item.stage == TransferCenter.Stage.Paused
    // Compact mode shrinks the touch target from 40dp to 34dp, while the play/pause icon stays at
    // 18dp.
    val size = if (compact) 34.dp else 40.dp
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = {
            when {
                paused && isUpload -> UploadService.resume(item.id)
                paused -> DownloadService.resume(item.id)
                isUpload -> UploadService.pause(item.id)
                else -> DownloadService.pause(item.id)
            }
        }, modifier = Modifier.size(size)) {
            // The icon shows the action a tap performs: play while paused, pause while running.
            Icon(
                painterResource(if (paused) R.drawable.ic_play else R.drawable.ic_pause),
                contentDescription = stringResource(if (paused) R.string.action_resume else R.string.action_pause),
                modifier = Modifier.size(18.dp),
            )
        }
        IconButton(onClick = {
            if (isUpload) UploadService.cancel(context, item.id)
            else DownloadService.cancel(context, item.id)
        }, modifier = Modifier.size(size)) {
            // The cancel button shows a plain text cross and has no content description of its
            // own.
            Text("✕", style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** The format-tinted rounded-square glyph for a file name. */
@Composable
fun FileGlyph(name: String, size: Dp) {
    val meta = fileTypeMeta(name)
    val (bg, fg) = toneColors(meta.tone, isSystemInDarkTheme())
    Box(
        modifier = Modifier.size(size).clip(RoundedCornerShape(8.dp)).background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 58% of the box, so a 34dp glyph holds an icon about 19.7dp wide, centred on
        // the tinted background.
        Icon(painterResource(meta.iconRes), contentDescription = null,
            modifier = Modifier.size(size * 0.58f), tint = fg)
    }
}
