/*
 * Draws one drive item either as a list row or as a grid tile. Both forms are built from the same
 * private pieces: ItemGlyph picks the folder or file glyph, ItemMarks adds the star and notes
 * icons after the name, and itemDetails builds the one-line size and date text. The row attaches
 * touch handling only when it is given a click handler. The tile drops its own gestures in
 * selection mode and draws an outline and a check when selected. itemDetails reads LocalContext
 * and string resources, so it can only be called during composition.
 */
package com.velrevik.drive.ui

import android.text.format.Formatter
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.velrevik.core.network.DriveItemDto
import com.velrevik.drive.R
import java.text.DateFormat
import java.time.Instant
import java.util.Date

/**
 * One listed item: glyph, name, size and date line, star and notes marks, and a menu button.
 * A null [onClick] leaves the row untouchable (the trash list handles taps itself); a null
 * [onOpenMenu] drops the menu button. A long press opens the menu too.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DriveRow(
    item: DriveItemDto,
    onClick: (() -> Unit)? = null,
    onOpenMenu: (() -> Unit)? = null,
) {
    // Without a click handler the row gets no clickable modifier, so the only way to open the menu
    // is the menu button. A null onOpenMenu passed as onLongClick simply makes a long press do
    // nothing.
    val touch = if (onClick != null) Modifier.combinedClickable(onClick = onClick, onLongClick = onOpenMenu) else Modifier
    // The touch modifier comes before padding, so the whole row, padding included, is the touch
    // target and the ripple area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(touch)
            .padding(start = 16.dp, end = 4.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ItemGlyph(item, 38.dp)
        // weight(1f) gives the text column all the width left after the glyph and the menu button,
        // so long names get ellipsized instead of pushing the button off the row.
        Column(Modifier.weight(1f).padding(start = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With fill = false the name may shrink and ellipsize to leave room for the marks,
                // but it does not stretch when short. The marks therefore sit right after the name
                // rather than at the row's end.
                Text(
                    item.name,
                    modifier = Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                ItemMarks(item)
            }
            Text(
                itemDetails(item),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
                maxLines = 1,
            )
        }
        if (onOpenMenu != null) {
            IconButton(onClick = onOpenMenu) {
                Icon(Icons.Filled.MoreVert, stringResource(R.string.action_more_options))
            }
        }
    }
}

/**
 * One grid tile: thumbnail or glyph above the name and the details line. In [selectionMode] the
 * grid's own gestures handle touches, so the tile takes none.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DriveGridCell(
    item: DriveItemDto,
    selected: Boolean,
    selectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // A single shape clips the tile, the thumbnail box and its border, so the ripple, the image
    // and the selection outline all share the same corners.
    val shape = RoundedCornerShape(12.dp)
    val touch = if (selectionMode) Modifier else Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick)
    // clip comes before the touch modifier so the press ripple stays inside the rounded corners.
    Column(Modifier.fillMaxWidth().clip(shape).then(touch)) {
        // The 2dp border is applied on every tile and is transparent unless the tile is selected,
        // so selecting only changes its colour.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1.25f)
                .clip(shape)
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                .border(2.dp, if (selected) MaterialTheme.colorScheme.primary else Color.Transparent, shape),
            contentAlignment = Alignment.Center,
        ) {
            // The thumbnail is copied to a local so the null check smart-casts. Folders never show
            // a thumbnail, even when one is set.
            val thumb = item.thumbnailUrl
            if (!item.isFolder && thumb != null) {
                AsyncImage(thumb, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                ItemGlyph(item, 44.dp)
            }
            // Box stacks its children in order, so the check icon is drawn on top of the thumbnail
            // or glyph, in the top-end corner.
            if (selected) {
                Icon(
                    Icons.Filled.CheckCircle,
                    null,
                    Modifier.align(Alignment.TopEnd).padding(6.dp).size(20.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                item.name,
                modifier = Modifier.weight(1f, fill = false),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            ItemMarks(item)
        }
        Text(
            itemDetails(item),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.outline,
            maxLines = 1,
        )
    }
}

@Composable
private fun ItemGlyph(item: DriveItemDto, size: androidx.compose.ui.unit.Dp) {
    if (item.isFolder) FolderGlyph(item, size) else FileGlyph(item.name, size)
}

/** The star and notes marks after the name. */
@Composable
private fun ItemMarks(item: DriveItemDto) {
    // The two marks are independent. An item can show both, and the star always comes first.
    if (item.is_starred) {
        Icon(
            Icons.Filled.Star,
            stringResource(R.string.nav_starred),
            Modifier.padding(start = 4.dp).size(14.dp),
            tint = Color(0xFFF59E0B),
        )
    }
    if (item.hasNotes) {
        Icon(
            Icons.Outlined.Description,
            stringResource(R.string.label_has_notes),
            Modifier.padding(start = 4.dp).size(14.dp),
            tint = MaterialTheme.colorScheme.outline,
        )
    }
}

/**
 * "Size · date": a folder shows its total size when known, else the folder label; the date is the
 * last change, or the upload time, and is left out when neither parses.
 */
@Composable
private fun itemDetails(item: DriveItemDto): String {
    val context = LocalContext.current
    // Files always show their own size. A folder shows total_size when the server sends one, and
    // the folder label when it is null. Formatter.formatShortFileSize renders the byte count in
    // short locale units.
    val size = when {
        !item.isFolder -> Formatter.formatShortFileSize(context, item.size)
        item.total_size != null -> Formatter.formatShortFileSize(context, item.total_size)
        else -> stringResource(R.string.label_folder)
    }
    // updated_at is chosen before any parsing happens, so an unparseable updated_at is not
    // replaced by created_at. runCatching turns a string that Instant.parse rejects into null, and
    // the date is then dropped.
    val date = (item.updated_at ?: item.created_at)
        ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        ?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it)) }
    // With a date the result reads as the size, a middle dot, then the medium-style local date.
    // Without one it is the size or the folder label alone.
    return if (date == null) size else "$size · $date"
}
