package com.velrevik.drive.ui

/** Document URL on the web origin. */
private const val DOCS_WEB = "https://docs.example/d/"

/**
 * Opens the document's web URL in a new task; a failure to start the
 * activity is ignored.
 */
fun openDocument(context: android.content.Context, itemId: Long) {
    runCatching {
        // NEW_TASK lets this start from a non-Activity context, such as the application context.
        context.startActivity(
            android.content.Intent(
                android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("$DOCS_WEB$itemId"),
            ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
