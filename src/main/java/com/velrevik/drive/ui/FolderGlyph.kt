/*
 * Draws a folder's glyph as a square of the given size, with no label. A stored picture key takes
 * priority and is loaded as a cropped image with rounded corners. Otherwise the item's icon name
 * picks a vector or drawable, tinted with the item's colour for the current light or dark theme,
 * falling back to the theme's primary colour.
 */
package com.velrevik.drive.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.velrevik.core.network.DriveItemDto
import com.velrevik.drive.R
import com.velrevik.drive.data.folderColor

/** A folder glyph without a name label. Honours the synced icon and colour. */
@Composable
fun FolderGlyph(item: DriveItemDto, size: Dp) {
    val key = item.icon_key
    // A non-null icon_key wins over both icon and color, which are then ignored.
    if (key != null) {
        // A custom folder picture stored as a file.
        AsyncImage(
            model = item.fileUrl(key),
            contentDescription = null,
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(6.dp)),
            contentScale = ContentScale.Crop,
        )
        // Returning here keeps the tinted icon path below from also being drawn.
        return
    }
    val dark = isSystemInDarkTheme()
    // When folderColor yields null, the theme's primary colour is used, so every icon still gets a
    // tint.
    val color = folderColor(item.color, dark) ?: MaterialTheme.colorScheme.primary
    val modifier = Modifier.size(size)
    // Null or unmatched icon names fall through to the generic folder drawable; all branches share
    // the same size modifier and tint.
    when (item.icon) {
        "star" -> Icon(Icons.Filled.Star, null, modifier, tint = color)
        "heart" -> Icon(Icons.Filled.Favorite, null, modifier, tint = color)
        "work" -> Icon(Icons.Filled.Build, null, modifier, tint = color)
        "docs" -> Icon(painterResource(R.drawable.ic_f_doc), null, modifier, tint = color)
        "code" -> Icon(Icons.Filled.Create, null, modifier, tint = color)
        "game" -> Icon(Icons.Filled.PlayArrow, null, modifier, tint = color)
        "image" -> Icon(painterResource(R.drawable.ic_f_image), null, modifier, tint = color)
        "music" -> Icon(painterResource(R.drawable.ic_f_music), null, modifier, tint = color)
        "video" -> Icon(painterResource(R.drawable.ic_f_video), null, modifier, tint = color)
        "archive" -> Icon(Icons.Filled.Lock, null, modifier, tint = color)
        "download" -> Icon(Icons.Filled.KeyboardArrowDown, null, modifier, tint = color)
        else -> Icon(painterResource(R.drawable.ic_item_folder), null, modifier, tint = color)
    }
}
