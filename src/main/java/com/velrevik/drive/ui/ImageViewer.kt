/*
 * Shows one item's image full screen on a black background. Back and the close button both call
 * onClose, so the caller decides what closing means, for example by clearing the state that shows
 * the viewer. Coil loads the image from item.fileUrl() and scales it with Fit, so the whole image
 * is visible and letterboxed as needed.
 */
package com.velrevik.drive.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import coil.compose.AsyncImage
import com.velrevik.core.network.DriveItemDto
import com.velrevik.drive.R

/** Full-screen image from the item's file URL, fit to the screen; back or close leaves. */
@Composable
fun ImageViewer(item: DriveItemDto, onClose: () -> Unit) {
    // The handler is active only while the viewer is composed, and while it is, back closes the
    // viewer.
    BackHandler(onBack = onClose)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AsyncImage(
            model = item.fileUrl(),
            contentDescription = item.name,
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxSize(),
        )
        // statusBarsPadding keeps the close button below the status bar.
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopStart).statusBarsPadding()) {
            Icon(Icons.Filled.Close, stringResource(R.string.action_close), tint = Color.White)
        }
    }
}
