package com.velrevik.drive.ui

import android.content.Context

/**
 * A message for the snackbar. Non-empty [undoIds] make it undoable (Undo restores them); [count]
 * fills a plurals message.
 */
data class Notice(val messageRes: Int, val undoIds: List<Long> = emptyList(), val count: Int? = null)

/** The notice's text. A plurals id takes [Notice.count], read as 1 when it is missing. */
fun noticeText(context: Context, notice: Notice): String {
    val res = context.resources
    if (res.getResourceTypeName(notice.messageRes) != "plurals") return res.getString(notice.messageRes)
    val n = notice.count ?: 1
    return res.getQuantityString(notice.messageRes, n, n)
}
