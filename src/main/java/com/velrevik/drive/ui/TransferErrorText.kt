package com.velrevik.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.velrevik.drive.R
import com.velrevik.drive.transfers.TransferStore

/** Maps transfer error codes to localized text. Anything unknown is shown raw. */
@Composable
fun transferErrorText(code: String?): String? = when (code) {
    // A null code yields null, so callers show no error text at all.
    null -> null
    TransferStore.INTERRUPTED -> stringResource(R.string.transfer_interrupted)
    TransferStore.MEDIASTORE_REJECTED -> stringResource(R.string.transfer_mediastore_rejected)
    else -> code
}
