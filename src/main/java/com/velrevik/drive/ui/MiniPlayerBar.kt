/*
 * Shows the current audio item in a compact bar with its cover, its title without extension and a
 * play/pause button. It also defines CoverArt, which the now-playing screen uses as well. The play
 * state is mirrored into local Compose state by a Player.Listener on PlayerBridge.controller, so
 * the icon follows the player without polling. A tap anywhere else on the bar calls onOpen.
 */
package com.velrevik.drive.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import coil.compose.AsyncImage
import com.velrevik.core.network.DriveItemDto
import com.velrevik.drive.R
import com.velrevik.drive.playback.PlayerBridge

/** Bar under the browser for the current audio [item]: title and play/pause; a tap opens now-playing. */
@Composable
fun MiniPlayerBar(item: DriveItemDto, onOpen: () -> Unit) {
    val controller = PlayerBridge.controller
    // Remembered per controller, so a new controller starts from its own isPlaying. A null
    // controller reads as not playing.
    var playing by remember(controller) { mutableStateOf(controller?.isPlaying == true) }
    // Keyed on the controller: when it changes, onDispose removes the listener from the old
    // controller before one is added to the new controller, so a stale controller cannot keep
    // writing playing.
    DisposableEffect(controller) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { playing = isPlaying }
        }
        controller?.addListener(listener)
        onDispose { controller?.removeListener(listener) }
    }
    Surface(tonalElevation = 3.dp, modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CoverArt(item, Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)))
            Spacer(Modifier.width(12.dp))
            // substringBeforeLast('.') drops the extension, so "song.mp3" shows as "song". A name
            // without a dot is kept whole.
            Text(
                item.name.substringBeforeLast('.'),
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The click reads PlayerBridge.controller fresh rather than the remembered one. It
            // toggles on the player's own isPlaying, not on the mirrored flag.
            IconButton(onClick = { PlayerBridge.controller?.let { if (it.isPlaying) it.pause() else it.play() } }) {
                Icon(
                    painterResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play),
                    stringResource(if (playing) R.string.action_pause else R.string.action_play),
                )
            }
        }
    }
}

/** An audio item's cover: its thumbnail, else the bundled music art. */
@Composable
internal fun CoverArt(item: DriveItemDto, modifier: Modifier) {
    // Coil shows placeholder while the image loads, error when loading fails and fallback when
    // thumbnailUrl is null. Each case shows the bundled music art.
    AsyncImage(
        model = item.thumbnailUrl,
        contentDescription = null,
        placeholder = painterResource(R.drawable.ic_music_art),
        error = painterResource(R.drawable.ic_music_art),
        fallback = painterResource(R.drawable.ic_music_art),
        contentScale = ContentScale.Crop,
        modifier = modifier,
    )
}
