/*
 * Summarises TransferCenter's entries in one bar. It splits them into live (active or paused),
 * failed and done, sums bytes over the live ones, and builds the title and subtitle with
 * transferBarTitle and transferBarSubtitle. The progress line and the per-transfer controls cover
 * only live work: a single live transfer gets compact TransferControls, and several get none.
 * collectAsStateWithLifecycle collects the entries only while the lifecycle is at least started.
 */
package com.velrevik.drive.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velrevik.drive.transfers.TransferCenter

/**
 * Summary of the transfers above the mini-player, shown while [TransferCenter] holds entries; a tap
 * opens the transfers screen. When nothing sits below it, it keeps clear of the navigation bar.
 */
@Composable
fun TransferBar(noMiniPlayerBelow: Boolean, onOpen: () -> Unit) {
    val context = LocalContext.current
    val items by TransferCenter.items.collectAsStateWithLifecycle()
    // Returning early leaves no bar at all rather than an empty surface.
    if (items.isEmpty()) return
    val live = items.filter { it.stage == TransferCenter.Stage.Active || it.stage == TransferCenter.Stage.Paused }
    val failed = items.filter { it.stage == TransferCenter.Stage.Failed }
    val transferred = live.sumOf { it.sent }
    // Negative totals, used for unknown sizes, count as zero, but their sent bytes still count in
    // transferred. For example, A at 50 of 100 and B at 30 of -1 give transferred 80 and total
    // 100, so progress reads 0.8.
    val total = live.sumOf { it.total.coerceAtLeast(0L) }
    // paused is true only when every live transfer is paused. The isNotEmpty check keeps it false
    // when there are none, since all on an empty list is true.
    val title = transferBarTitle(
        live = live,
        failed = failed,
        finishedCount = items.count { it.stage == TransferCenter.Stage.Done },
        paused = live.isNotEmpty() && live.all { it.stage == TransferCenter.Stage.Paused },
        uploading = live.any { it.direction == TransferCenter.Direction.Up },
    )
    val subtitle = transferBarSubtitle(context, live, transferred, total, live.sumOf { it.bytesPerSec })
    Surface(tonalElevation = 3.dp, modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        // The bar takes the navigation-bar inset only when the mini-player is not drawn below it.
        Column(if (noMiniPlayerBelow) Modifier.navigationBarsPadding() else Modifier) {
            Row(Modifier.padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (live.size == 1) TransferControls(live.first(), compact = true)
            }
            // With total at zero (no live transfers, or only unknown sizes) the progress line is
            // hidden, which also keeps the division below from running on zero.
            if (total > 0) {
                LinearProgressIndicator(
                    progress = { (transferred.toDouble() / total).toFloat().coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(2.dp),
                )
            }
        }
    }
}
