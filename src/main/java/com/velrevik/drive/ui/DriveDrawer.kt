/*
 * Builds the drive screen's navigation drawer: a two-part wordmark, a row per fixed view, a
 * transfers row with a live badge, optional pinned items and a storage card at the bottom.
 * Highlighting follows the caller's `view`, and rows only report taps through callbacks, so the
 * caller must update `view` for the highlight to move. The transfer count is read from the shared
 * `TransferCenter` flow, not passed in. While `storage` is null, a skeleton placeholder takes the
 * card's place.
 */
package com.velrevik.drive.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.velrevik.core.designsystem.components.SkeletonBlock
import com.velrevik.core.network.DriveItemDto
import com.velrevik.core.network.DriveStorage
import com.velrevik.drive.R
import com.velrevik.drive.transfers.TransferCenter

@Composable
fun DriveDrawer(
    view: DriveView,
    pins: List<DriveItemDto>,
    storage: DriveStorage?,
    onSelect: (DriveView) -> Unit,
    onOpenPin: (DriveItemDto) -> Unit,
    onOpenTransfers: () -> Unit,
) {
    // The sheet lays its content out as a column, which is what lets the weighted Spacer further
    // down push the storage card to the bottom.
    ModalDrawerSheet(
        modifier = Modifier.width(296.dp),
        drawerContainerColor = MaterialTheme.colorScheme.surface,
    ) {
        // Wordmark
        Row(
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 24.dp, top = 18.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Two Texts in one Row give the wordmark two colors. The Row has no spacing, so the
            // leading space in " Drive" is the only gap between the words.
            Text(
                "Nimbra",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                " Drive",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // Each fixed row is marked selected by a type check on the current `view`.
        DriveDrawerRow(stringResource(R.string.nav_my_drive), view is DriveView.MyDrive, iconRes = R.drawable.ic_item_folder) {
            onSelect(DriveView.MyDrive)
        }
        DriveDrawerRow(stringResource(R.string.nav_shared_with_me), view is DriveView.SharedWithMe, icon = Icons.Filled.Person) {
            onSelect(DriveView.SharedWithMe)
        }
        DriveDrawerRow(stringResource(R.string.nav_starred), view is DriveView.Starred, icon = Icons.Filled.Star) { onSelect(DriveView.Starred) }
        DriveDrawerRow(stringResource(R.string.nav_recent), view is DriveView.Recents, icon = Icons.Filled.Refresh) { onSelect(DriveView.Recents) }
        DriveDrawerRow(stringResource(R.string.nav_trash), view is DriveView.Trash, icon = Icons.Filled.Delete) { onSelect(DriveView.Trash) }
        // Any change to the shared transfer list recomposes the drawer. Collection pauses while
        // the lifecycle is below STARTED.
        val txItems by TransferCenter.items.collectAsStateWithLifecycle()
        // Every stage other than Done counts as active. For example, three items with one Done
        // give a count of 2.
        val activeCount = txItems.count { it.stage != TransferCenter.Stage.Done }
        // `takeIf` passes null rather than 0 when nothing is active. This row is never selected
        // because it calls `onOpenTransfers` instead of changing the view.
        DriveDrawerRow(stringResource(R.string.nav_transfers), false, icon = Icons.Filled.Refresh, badgeCount = activeCount.takeIf { it > 0 }) {
            onOpenTransfers()
        }

        // The pinned header and its rows are left out entirely when there are no pins.
        if (pins.isNotEmpty()) {
            Text(
                stringResource(R.string.nav_pinned_caps),
                modifier = Modifier.padding(start = 24.dp, top = 14.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall,
            )
            // Pins are never highlighted. The icon depends only on `isFolder`, and a tap hands the
            // whole item to `onOpenPin`.
            pins.forEach { pin ->
                DriveDrawerRow(
                    pin.name,
                    selected = false,
                    iconRes = if (pin.isFolder) R.drawable.ic_item_folder else R.drawable.ic_item_file,
                ) { onOpenPin(pin) }
            }
        }
        // Takes all leftover height, so the storage card sits at the bottom however many pins
        // there are.
        Spacer(Modifier.weight(1f))
        if (storage != null) {
            StorageCard(storage)
        } else {
            StorageCardSkeleton()
        }
        // Adds the navigation bar inset height plus a 16dp gap below the card.
        Spacer(Modifier.navigationBarsPadding().height(16.dp))
    }
}

/**
 * Three grey blocks stand in for the storage card until the storage data arrives.
 */
@Composable
private fun StorageCardSkeleton() =
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // A short header block at 35% of the width.
        SkeletonBlock(Modifier.height(18.dp).fillMaxWidth(0.35f))
        Spacer(Modifier.height(10.dp))
        // A thin, fully rounded bar spanning the whole width.
        SkeletonBlock(Modifier.height(6.dp).fillMaxWidth(), CircleShape)
        Spacer(Modifier.height(10.dp))
        // A caption line at 60% of the width.
        SkeletonBlock(Modifier.height(12.dp).fillMaxWidth(0.6f))
    }
