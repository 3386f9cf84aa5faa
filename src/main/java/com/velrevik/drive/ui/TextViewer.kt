/*
 * Shows a full-screen, read-only text preview of a drive item in Compose. A coroutine keyed to the
 * item downloads the start of the file on the IO dispatcher. It writes the result into three state
 * values. The composition then shows an error message, a spinner or the text, depending on those
 * values. isTextLike decides from the name extension or MIME type whether an item counts as text,
 * and TextViewer does not call it. The system back gesture and the close button both call onClose.
 */
package com.velrevik.drive.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.common.io.ByteStreams
import com.velrevik.core.network.DriveItemDto
import com.velrevik.drive.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.net.HttpURLConnection
import java.net.URL

/** Cap on downloaded bytes for preview. */
private const val MAX_PREVIEW_BYTES = 512 * 1024L

/** File extensions treated as plain text. */
private val TEXT_EXT = Regex(
    """\.(txt|md|log|json|csv|tsv|xml|yml|yaml|html|css|js|jsx|ts|tsx|kt|kts|java|py|rs|go|c|cpp|h|hpp|sh|toml|ini|conf|cfg|env|srt|vtt|rtf)$""",
    RegexOption.IGNORE_CASE,
)

/**
 * True for non-folders whose name ends in a listed extension, in any letter case, or whose
 * mime_type starts with "text/". For example, "Notes.MD" matches, but "log.txt.gz" does not,
 * because the pattern is anchored at the end. A null mime_type leaves only the name test.
 */
fun DriveItemDto.isTextLike(): Boolean =
    !isFolder && (TEXT_EXT.containsMatchIn(name) || (mime_type?.startsWith("text/") == true))

/**
 * Monospace text viewer for a drive item: downloads at most [MAX_PREVIEW_BYTES]
 * and shows them in a scrollable, selectable view.
 */
@Composable
fun TextViewer(item: DriveItemDto, onClose: () -> Unit) {
    // All three values are keyed on item.id. Switching to another item resets them, so the spinner
    // shows again until the new download finishes.
    var text by remember(item.id) { mutableStateOf<String?>(null) }
    var errorText by remember(item.id) { mutableStateOf<String?>(null) }
    var truncated by remember(item.id) { mutableStateOf(false) }
    // Resolved during composition because stringResource is composable and cannot be called inside
    // the coroutine below.
    val loadError = stringResource(R.string.err_load_file)

    // Restarts whenever item.id changes, which cancels any earlier download still running.
    LaunchedEffect(item.id) {
        withContext(Dispatchers.IO) {
            try {
                // Any exception from building the URL, connecting, reading or decoding lands in
                // the catch below. The catch shows loadError instead of the text.
                val connection = (URL(item.fileUrl()).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000; readTimeout = 30_000
                    // The range end is inclusive, so "bytes=0-524287" asks for exactly 524288
                    // bytes, the same count as the cap. The timeouts above are in milliseconds.
                    setRequestProperty("Range", "bytes=0-${MAX_PREVIEW_BYTES - 1}")
                }
                // At most the preview's bytes are read, even from a server that ignores the Range.
                val bytes = connection.inputStream.use { ByteStreams.limit(it, MAX_PREVIEW_BYTES).readBytes() }
                // Judged from the item's reported size, not from the bytes actually read. A size
                // of 600000 shows the notice, but a size of exactly 524288 does not.
                truncated = item.size > MAX_PREVIEW_BYTES
                // Set after truncated, because a non-null text is what switches the view from the
                // spinner to the content.
                text = String(bytes, Charsets.UTF_8)
                connection.disconnect()
            } catch (_: Throwable) { errorText = loadError }
        }
    }

    // Routes system back through the same callback as the close button.
    BackHandler(onBack = onClose)
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding() // keep the close bar clear of the status bar
                .navigationBarsPadding(),
        ) {
            // Top bar with close + filename.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose) {
                    Icon(Icons.Filled.Close, contentDescription = null)
                }
                Text(
                    item.name, style = MaterialTheme.typography.titleSmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.Medium,
                )
            }
            HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)

            // Order matters here. An error wins over any text, and a null text without an error
            // means the download is still running.
            when {
                errorText != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(errorText!!, color = MaterialTheme.colorScheme.outline)
                }
                text == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(30.dp))
                }
                else -> {
                    // The vertical scroll owns the full height; a horizontal
                    // scroll keeps long lines unwrapped.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                    ) {
                        // The notice sits inside the vertical scroll above the text, so it scrolls
                        // away with the content.
                        if (truncated) {
                            Text(
                                stringResource(R.string.text_truncated),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.outline,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            )
                        }
                        // Lets the user select and copy the displayed text.
                        SelectionContainer {
                            // text is non-null here because the null case was taken by the branch
                            // above. A monospace font without wrapping keeps the columns of code
                            // and tables aligned.
                            Text(
                                text!!,
                                fontFamily = FontFamily.Monospace,
                                fontSize = 13.sp,
                                lineHeight = 19.sp,
                                modifier = Modifier
                                    .horizontalScroll(rememberScrollState())
                                    .padding(16.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
