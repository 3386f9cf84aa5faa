package com.velrevik.drive.transfers

import android.app.Notification
import android.net.Uri
import android.provider.OpenableColumns
import com.velrevik.drive.R

/** Progress notification for [item]; in a batch the title counts files and the item name goes below. */
internal fun UploadService.notification(
    item: TransferCenter.Item,
    index: Int,
    batch: Int,
): Notification = TransferNotifications
    .progress(
        this,
        item,
        if (batch > 1) getString(R.string.notif_uploading_many, index, batch)
        else getString(R.string.notif_uploading, item.name),
        if (batch > 1) item.name else null,
    )
    .build()

/** Display name and size of [uri], falling back to its last path segment and the descriptor length. */
internal fun UploadService.describe(uri: Uri): Pair<String, Long> {
    // Keeps only the text after the last '/' of the last path segment, so "docs/a.pdf" gives
    // "a.pdf"; a blank result becomes "upload".
    var name = uri.lastPathSegment?.substringAfterLast('/').orEmpty().ifBlank { "upload" }
    var size = 0L

    // Any failure while querying is swallowed, so the fallback name and size stay in place.
    runCatching {
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    .takeIf { it >= 0 && !cursor.isNull(it) }
                    ?.let { name = cursor.getString(it) ?: name }
                size = cursor.getColumnIndex(OpenableColumns.SIZE)
                    .takeIf { it >= 0 && !cursor.isNull(it) }
                    ?.let(cursor::getLong) ?: 0L
            }
        }
    }
    // A size of zero or less means the provider gave none, so the descriptor length is tried, with
    // -1 (unknown) kept as 0.
    if (size <= 0L) {
        size = runCatching {
            contentResolver.openAssetFileDescriptor(uri, "r")?.use { descriptor -> descriptor.length.takeUnless { it == -1L } ?: 0L }
        }.getOrNull() ?: 0L
    }
    return name to size
}
