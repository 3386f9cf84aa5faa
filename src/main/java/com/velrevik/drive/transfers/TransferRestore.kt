package com.velrevik.drive.transfers

import android.content.Context

/** Lists the stored transfers on start; those cut off by the last exit show as failed and retryable. */
object TransferRestore {
    fun restore(context: Context) {
        // Live entries mean a service of this process is still running them: nothing was cut off.
        if (TransferCenter.items.value.any { it.stage == TransferCenter.Stage.Active || it.stage == TransferCenter.Stage.Paused }) return
        TransferStore.sweepInterrupted(context).forEach { r ->
            val done = r.state == TransferStore.State.Done
            TransferCenter.restore(
                id = r.id,
                name = r.name,
                total = r.size,
                sent = if (done) r.size else 0L,
                direction = if (r.direction == "up") TransferCenter.Direction.Up else TransferCenter.Direction.Down,
                error = r.error,
                canRetry = !done,
                stage = if (done) TransferCenter.Stage.Done else TransferCenter.Stage.Failed,
            )
        }
    }
}
