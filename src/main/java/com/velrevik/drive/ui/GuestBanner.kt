/*
 * Renders a rounded banner that names who shared the drive, but only when access is shared;
 * whether editing is allowed picks both the colors and the message wording.
 */
package com.velrevik.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velrevik.core.network.DriveAccess
import com.velrevik.drive.R

@Composable
fun GuestBanner(access: DriveAccess, modifier: Modifier = Modifier) {
    // Returns before emitting anything, so an unshared drive gets no banner and takes no space.
    if (!access.isShared) return
    // A null sharer falls back to a localized generic name.
    val who = access.sharedBy ?: stringResource(R.string.share_someone_else)
    val readOnly = !access.canEdit
    val scheme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(10.dp)
    // Padding before clip sets the margin outside the colored shape; padding after background
    // insets the text within it.
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(shape)
            .background(if (readOnly) scheme.surfaceVariant else scheme.primaryContainer)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        // The sharer's name is passed as the format argument of the chosen string.
        Text(
            stringResource(
                if (readOnly) R.string.shared_by_view else R.string.shared_by_edit,
                who,
            ),
            style = MaterialTheme.typography.bodySmall,
            color = if (readOnly) scheme.onSurfaceVariant else scheme.onPrimaryContainer,
        )
    }
}
