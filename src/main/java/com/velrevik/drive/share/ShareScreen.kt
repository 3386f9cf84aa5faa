/*
 * Loads a public share through fetchShare and shows it either as a navigable folder list or as a
 * single-file card. Opening an item can replace that UI with a full-screen video, image, text or
 * now-playing view. ShareScreen keeps all of its state in remembered variables: selectedId drives
 * the fetch, info holds the result, and the four viewer slots decide which full-screen view is
 * shown. openItem is the single dispatcher used by the auto-open effect, the list rows and the
 * file card; it sends each item to one of those state setters, to PlayerBridge or to
 * DownloadService. A failed fetch sets failed, which hands off to the browser and closes the
 * screen.
 */
package com.velrevik.drive.share

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velrevik.core.network.DriveItemDto
import com.velrevik.core.network.ShareInfo
import com.velrevik.core.network.fetchShare
import com.velrevik.drive.R
import com.velrevik.drive.playback.PlayerBridge
import com.velrevik.drive.transfers.DownloadService
import com.velrevik.drive.ui.DriveRow
import com.velrevik.drive.ui.ImageViewer
import com.velrevik.drive.ui.TextViewer
import com.velrevik.drive.ui.isTextLike
import com.velrevik.drive.ui.player.NowPlayingScreen
import com.velrevik.drive.ui.player.VideoPlayerScreen

/**
 * Loads and renders a public share. Folder shares show the tree (navigable); file shares show a
 * single-file card. If the share can't be loaded, it falls back to the browser.
 */
@Composable
fun ShareScreen(
    shareId: String,
    itemId: Long?,
    onOpenInBrowser: () -> Unit,
    onClose: () -> Unit,
) {
    // Resolved during composition because stringResource is composable and cannot be called inside
    // the LaunchedEffect coroutine below.
    val loadFailed = stringResource(R.string.err_load_file)
    var info by remember { mutableStateOf<ShareInfo?>(null) }
    var failed by remember { mutableStateOf<String?>(null) }
    // Starts from itemId, where null means the share root; each change restarts the fetch effect.
    var selectedId by remember { mutableStateOf(itemId) }
    var playingVideo by remember { mutableStateOf<DriveItemDto?>(null) }
    var viewingImage by remember { mutableStateOf<DriveItemDto?>(null) }
    var viewingText by remember { mutableStateOf<DriveItemDto?>(null) }
    // A plain flag rather than an item, because the audio queue is handed to PlayerBridge instead
    // of being kept here.
    var nowPlaying by remember { mutableStateOf(false) }

    // Keyed on selectedId so that entering a subfolder refetches; clearing info first brings back
    // the spinner while the new load runs.
    LaunchedEffect(shareId, selectedId) {
        info = null
        // A null result counts as failure. failed is only ever set and never cleared, so the
        // failure effect acts at most once per non-null value.
        fetchShare(shareId, selectedId)?.let { info = it } ?: run { failed = loadFailed }
    }
    // Loading failed → open the web page instead and close this screen.
    LaunchedEffect(failed) { if (failed != null) { onOpenInBrowser(); onClose() } }

    // Captured here so that effects and click lambdas, which cannot read LocalContext themselves,
    // can pass it to openItem.
    val context = LocalContext.current
    // A shared single video or image file opens straight away. Outside the branches below, so
    // closing the viewer does not run it again.
    LaunchedEffect(info?.item?.id) {
        // Copied into a local so that smart casts work on the delegated state property.
        val data = info
        val item = data?.item ?: return@LaunchedEffect
        // Only video and image files auto-open; audio, text and other files wait for the card
        // button.
        if (!item.isFolder && (item.isVideo() || item.isImage())) {
            openItem(data, context, { selectedId = it }, { playingVideo = it },
                { nowPlaying = true }, { viewingImage = it }, { viewingText = it }, item)
        }
    }
    when {
        // Checked in priority order: video, image, text, then now-playing. BackHandler lives only
        // in the else branch, so it is not registered while any of these views is showing.
        playingVideo != null -> VideoPlayerScreen(playingVideo!!, onClose = { playingVideo = null })
        viewingImage != null -> ImageViewer(viewingImage!!, onClose = { viewingImage = null })
        viewingText != null -> TextViewer(viewingText!!, onClose = { viewingText = null })
        nowPlaying -> NowPlayingScreen(onClose = { nowPlaying = false })
        else -> {
            BackHandler {
                val current = info
                when {
                    // Inside a subfolder of a folder share → return to the share root (or close at root).
                    current != null && selectedId != null -> {
                        val root = current.root
                        // Example: inside folder 42 of a share rooted at folder 10, 42 ≠ 10, so
                        // selectedId becomes null and the root is refetched. At the root (id 10),
                        // back closes the screen. A null root also resets to the share root.
                        if (root == null || current.item.id != root.id) selectedId = null
                        else onClose()
                    }
                    else -> onClose()
                }
            }

            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
                Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, stringResource(R.string.action_close)) }
                        Column(Modifier.weight(1f)) {
                            // Falls back to a generic title while info is still null.
                            Text(
                                text = info?.item?.name ?: stringResource(R.string.share_shared_with_you),
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                stringResource(R.string.share_via_drive),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.outline,
                            )
                        }
                        // The web link is offered even after a successful load, not only as the
                        // failure fallback.
                        TextButton(onClick = onOpenInBrowser) { Text(stringResource(R.string.action_open_web)) }
                    }
                    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)

                    // Read into a local so the when branches can smart-cast it.
                    val share = info
                    when {
                        share == null ->
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(Modifier.size(30.dp))
                            }
                        share.item.isFolder -> {
                            val children = share.children
                            // Binds the current share so that an audio row queues its loaded
                            // siblings.
                            fun open(dto: DriveItemDto) = openItem(
                                share, context, { selectedId = it }, { playingVideo = it },
                                { nowPlaying = true }, { viewingImage = it }, { viewingText = it }, dto,
                            )
                            LazyColumn(Modifier.fillMaxSize()) {
                                // Keying by id keeps row identity stable across refetches;
                                // LazyColumn throws if two children share an id.
                                items(children, key = { it.id }) { dto ->
                                    DriveRow(
                                        dto,
                                        onClick = { open(dto) },
                                        onOpenMenu = { open(dto) },
                                    )
                                    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
                                }
                            }
                        }
                        else -> SharedFileCard(share.item) {
                            // A single file opens on tap; a video or image will already have
                            // auto-opened once through the effect above.
                            openItem(share, context, { selectedId = it }, { playingVideo = it },
                                { nowPlaying = true }, { viewingImage = it }, { viewingText = it }, share.item)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SharedFileCard(item: DriveItemDto, onClick: () -> Unit) {
    // Shown only for non-folder shares: name, formatted size and one action button.
    Column(Modifier.fillMaxSize().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(48.dp))
        Text(item.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Text(
            formatShareSize(item.size),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.outline,
            modifier = Modifier.padding(top = 6.dp),
        )
        Spacer(Modifier.height(24.dp))
        Button(onClick = onClick) {
            // Only audio and text-like items get the Open label; every other kind is labelled
            // Download.
            val label =
                if (item.isAudio() || item.isTextLike()) R.string.action_open else R.string.action_download
            Text(stringResource(label))
        }
    }
}

/** Open [dto] inside the shared tree: folder → navigate; media → the in-app player/viewer; else download. */
private fun openItem(
    info: ShareInfo?,
    context: Context,
    select: (Long) -> Unit,
    play: (DriveItemDto) -> Unit,
    openNowPlaying: () -> Unit,
    viewImage: (DriveItemDto) -> Unit,
    viewText: (DriveItemDto) -> Unit,
    dto: DriveItemDto,
) {
    // The first matching branch wins, so folders never reach the media checks and video is tested
    // before audio.
    when {
        dto.isFolder -> select(dto.id)
        dto.isVideo() -> play(dto)
        dto.isAudio() -> {
            // Queue the shared tree's other audio (a file share has none: the file alone) and start
            // playback in the in-app now-playing UI.
            val queue = info?.children.orEmpty().filter { it.isAudio() }.ifEmpty { listOf(dto) }
            // If dto is not in the queue, indexOfFirst returns −1, which is clamped to 0, so
            // playback starts at the first queued track.
            val start = queue.indexOfFirst { it.id == dto.id }.coerceAtLeast(0)
            PlayerBridge.playAudio(context, queue, start)
            openNowPlaying()
        }
        dto.isImage() -> viewImage(dto)
        dto.isTextLike() -> viewText(dto)
        else -> {
            // An item without a file URL is silently ignored.
            val url = dto.fileUrl() ?: return
            // A missing MIME type falls back to the generic binary type.
            DownloadService.enqueue(context, url, dto.name, dto.mime_type ?: "application/octet-stream")
        }
    }
}

/**
 * Uses binary units checked from largest to smallest. For example, 1,572,864 bytes → 1.5 MB, and
 * 500 bytes → 0 KB (0.49 rounds down). format uses the default locale, so the decimal separator
 * may be a comma.
 */
private fun formatShareSize(bytes: Long): String = when {
    bytes >= 1024L * 1024 * 1024 -> "%.1f GB".format(bytes.toDouble() / (1024L * 1024 * 1024))
    bytes >= 1024L * 1024 -> "%.1f MB".format(bytes.toDouble() / (1024L * 1024))
    else -> "%.0f KB".format(bytes.toDouble() / 1024L)
}
