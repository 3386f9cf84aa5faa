/*
 * Builds two stateless navigation-drawer pieces in Compose: a card that turns a DriveStorage
 * snapshot into a percentage figure, a progress bar and a used/quota line, and a clickable drawer
 * row. The card derives quota and percent once at the top and reuses them in the big number, the
 * bar width and the text line. The private formatter serves only that text line. The row switches
 * all its colours on one selected flag, and callers own the selection state and the click
 * handling.
 */
package com.velrevik.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrevik.core.network.DriveStorage
import com.velrevik.drive.R

/** Storage usage card. Falls back to a 5 GB quota when the quota is 0. */
@Composable
fun StorageCard(storage: DriveStorage) {
    // This is 5 × 1024³ = 5,368,709,120 bytes. The leading 5L makes the whole product Long, so it
    // cannot overflow Int.
    val fallbackQuota = 5L * 1024 * 1024 * 1024
    // Substituting here keeps the percent division away from zero. The text line below then shows
    // 5.0 GB as the quota.
    val quota = if (storage.quota == 0L) fallbackQuota else storage.quota
    // For example, 3 GiB used of 4 GiB gives 75.0, which becomes 75. toInt truncates, so 99.9
    // shows as 99. coerceIn caps usage beyond the quota at 100 and lifts negative values to 0.
    // Unlimited storage skips the maths and stays at 0.
    val percent =
        if (storage.unlimited) 0
        else (storage.used * 100.0 / quota).toInt().coerceIn(0, 100)
    // The comparison is strict, so exactly 90 keeps the primary tint and only 91 to 100 turn the
    // bar red.
    val alert = !storage.unlimited && percent > 90
    val barTint = if (alert) Color(0xFFF43F5E) else MaterialTheme.colorScheme.primary

    Column(
        modifier = Modifier
            .padding(horizontal = 14.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.nav_storage),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
            )
            // The weighted spacer takes the leftover width, which pushes the unlimited label to
            // the right edge.
            Spacer(Modifier.weight(1f))
            if (storage.unlimited) {
                Text(
                    stringResource(R.string.label_unlimited),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // Bottom alignment sets the smaller "%" sign level with the foot of the large number.
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Bottom) {
            Text(
                if (storage.unlimited) "∞" else percent.toString(),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            if (!storage.unlimited) {
                Text(
                    "%",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.outline,
                    modifier = Modifier.padding(start = 2.dp, bottom = 2.dp),
                )
            }
        }
        // This grey rounded track has a fixed 6dp height, and the fill inside it is drawn on top.
        Row(
            Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)),
        ) {
            // Unlimited storage fills the whole track even though percent is 0. Otherwise 75
            // percent fills three quarters of the width.
            Spacer(
                Modifier
                    .fillMaxWidth(if (storage.unlimited) 1f else percent / 100f)
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(barTint),
            )
        }
        // The used side is always formatted. The quota side shows the 5 GB fallback when the
        // reported quota was 0.
        Text(
            "${formatStorage(storage.used)} / ${if (storage.unlimited) "∞" else formatStorage(quota)}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.outline,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/**
 * The unit is picked by comparing raw bytes against 1 GiB, then 1 MiB. For example, 1,572,864
 * bytes is below 1 GiB but at least 1 MiB, so it prints "1.5 MB". 2,048 bytes prints "2 KB".
 * String.format uses the default locale, so the decimal mark may be a comma.
 */
private fun formatStorage(bytes: Long): String {
    val gb = bytes.toDouble() / (1024 * 1024 * 1024)
    if (bytes >= 1024L * 1024 * 1024) return "%.1f GB".format(gb)
    val mb = bytes.toDouble() / (1024 * 1024)
    if (bytes >= 1024L * 1024) return "%.1f MB".format(mb)
    return "%.0f KB".format(bytes.toDouble() / 1024)
}

/** A drawer row: optional leading icon, label, optional trailing count badge, rounded selected tint. */
@Composable
fun DriveDrawerRow(
    label: String,
    selected: Boolean,
    icon: ImageVector? = null,
    iconRes: Int? = null,
    badgeCount: Int? = null,
    onClick: () -> Unit,
) {
    // Unselected rows have a transparent container, so only the selected row shows a tinted
    // rounded background.
    val container = if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
    val onContainer = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
    val iconTint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 1.dp)
            .height(38.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(container)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A vector icon wins over iconRes when both are given. With neither, no icon is drawn, but
        // the label keeps its 12dp start padding.
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), tint = iconTint)
        } else if (iconRes != null) {
            Icon(painterResource(iconRes), null, Modifier.size(18.dp), tint = iconTint)
        }
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = onContainer,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.padding(start = 12.dp),
        )
        // The spacer exists only when a badge is shown, pushing the badge to the row's end. A
        // 999dp corner radius keeps the badge pill-shaped at any width.
        if (badgeCount != null) {
            Spacer(Modifier.weight(1f))
            Box(
                Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(MaterialTheme.colorScheme.primary)
                    .padding(horizontal = 7.dp, vertical = 1.dp),
            ) {
                Text(
                    badgeCount.toString(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
    }
}
