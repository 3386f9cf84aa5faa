package com.velrevik.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.velrevik.drive.R

/** Maps transfer error codes to localized text. Anything unknown is shown raw. */
@Composable
fun transferErrorText(code: String?): String? = when (code) {
    // A null code yields null, so callers show no error text at all.
    null -> null
    "Interrupted" -> stringResource(R.string.transfer_interrupted)
    "MediaStoreRejected" -> stringResource(R.string.transfer_mediastore_rejected)
    else -> code
}
