package com.velrevik.drive.transfers

import android.content.Context
import com.velrevik.drive.R

/** Text formatting for transfer progress. */
object TransferFormat {
    fun bytes(b: Long): String = when {
        // Units are powers of 1024 and the default locale picks the decimal separator. 1_572_864
        // gives "1.5 MB".
        b >= 1L shl 30 -> "%.2f GB".format(b.toDouble() / (1L shl 30))
        b >= 1L shl 20 -> "%.1f MB".format(b.toDouble() / (1L shl 20))
        b >= 1L shl 10 -> "%.0f KB".format(b.toDouble() / (1L shl 10))
        else -> "$b B"
    }

    /**
     * A blank result is filtered out by line().
     */
    fun rate(bytesPerSec: Long): String = if (bytesPerSec <= 0) "" else "${bytes(bytesPerSec)}/s"

    fun eta(seconds: Long): String = when {
        seconds < 0 -> ""
        seconds < 60 -> "${seconds}s"
        // Minutes are truncated: 125 s gives "2m". 5400 s gives "1.5h".
        seconds < 3600 -> "${seconds / 60}m"
        else -> "%.1fh".format(seconds / 3600.0)
    }

    /** Size, rate and ETA joined with " · " — only the parts that are known. */
    fun line(context: Context, sent: Long, total: Long, bytesPerSec: Long, etaSeconds: Long): String {
        // This overload sees no stage or rateKnown, so it cannot show paused or measuring.
        val size = if (total > 0) context.getString(R.string.transfer_size_of, bytes(sent), bytes(total)) else bytes(sent)
        return listOf(size, rate(bytesPerSec), eta(etaSeconds)).filter { it.isNotBlank() }
            .joinToString(" · ")
    }

    /**
     * The whole status line of a transfer item: size plus state — paused,
     * measuring, waiting for data or the live rate. The state part is
     * left out when it is blank.
     */
    fun line(context: Context, item: TransferCenter.Item): String {
        val size = if (item.total > 0) {
            context.getString(R.string.transfer_size_of, bytes(item.sent), bytes(item.total))
        } else bytes(item.sent)
        val state = when {
            item.stage == TransferCenter.Stage.Paused -> context.getString(R.string.state_paused)
            // Paused is checked before the rate, because setStage sets rateKnown false and would
            // show "starting" otherwise. Done and Failed entries show only the size.
            item.stage != TransferCenter.Stage.Active -> ""
            !item.rateKnown -> context.getString(R.string.state_starting)
            item.stalled -> context.getString(R.string.state_waiting_network)
            else -> listOf(rate(item.bytesPerSec), eta(item.etaSeconds))
                .filter { it.isNotBlank() }.joinToString(" · ")
        }
        return if (state.isBlank()) size else "$size · $state"
    }

    /**
     * For example, 512 of 2048 gives 25.
     */
    fun percent(sent: Long, total: Long): Int =
        if (total > 0) (sent * 100 / total).toInt().coerceIn(0, 100) else 0
}
