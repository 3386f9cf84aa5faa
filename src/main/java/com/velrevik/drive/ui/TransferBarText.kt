/*
 * Builds the title and subtitle strings of the transfer bar from lists of live and failed
 * transfers and from byte totals. The title is picked by a fixed priority of cases. The subtitle
 * shows either the single live item's own line or an aggregate line. Both read string resources,
 * so they must be called during composition.
 */
package com.velrevik.drive.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.velrevik.drive.R
import com.velrevik.drive.transfers.TransferCenter
import com.velrevik.drive.transfers.TransferFormat

/** Title line of the bar; [uploading] picks the upload or download wording. */
@Composable
fun transferBarTitle(
    live: List<TransferCenter.Item>,
    failed: List<TransferCenter.Item>,
    finishedCount: Int,
    paused: Boolean,
    uploading: Boolean,
): String {
    // Only the last two title branches use the verb, choosing between the upload and download
    // wording.
    val verb = if (uploading) stringResource(R.string.state_uploading)
               else stringResource(R.string.state_downloading)
    // Branch order sets priority: failures win only when nothing is live, and paused is checked
    // only while something is live; for example, no live items, two failed and five finished gives
    // the failure text.
    return when {
        live.isEmpty() && failed.isNotEmpty() -> stringResource(R.string.err_transfer_failed)
        live.isEmpty() -> pluralStringResource(R.plurals.transfer_finished, finishedCount, finishedCount)
        paused -> stringResource(R.string.state_paused)
        // A single live item is named; three live items give the verb with the plural form for 3
        // files instead.
        live.size == 1 -> stringResource(R.string.transfer_verb_name, verb, live.first().name)
        else -> stringResource(R.string.transfer_verb_name, verb,
            pluralStringResource(R.plurals.transfer_files, live.size, live.size))
    }
}

/** Metric line: the lone transfer's own line, aggregates otherwise. */
@Composable
fun transferBarSubtitle(
    context: Context,
    live: List<TransferCenter.Item>,
    transferred: Long,
    total: Long,
    bytesPerSecond: Long,
): String = when {
    // With nothing live, the byte figures are ignored and a hint is shown instead.
    live.isEmpty() -> stringResource(R.string.hint_tap_details)
    // The aggregate case passes whole seconds left, for example (10,000,000 − 4,000,000) /
    // 2,000,000 = 3; it passes -1 when the rate is zero or nothing remains, which also avoids
    // dividing by zero.
    live.size == 1 -> TransferFormat.line(context, live.first())
    else -> TransferFormat.line(
        context,
        transferred,
        total,
        bytesPerSecond,
        if (bytesPerSecond > 0 && total > transferred) {
            (total - transferred) / bytesPerSecond
        } else -1L,
    )
}
