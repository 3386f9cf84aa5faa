/*
 * Draws the browse screen's header controls and a hint bar for the trash view, all as Compose
 * functions that render from the passed state and report taps through callbacks. BrowseToolbar
 * reads the location and current sort from BrowseUiState, while BrowseUi holds the sort menu's
 * open flag, which the toolbar sets and clears itself, and the grid flag, which it only reads. The
 * path is drawn by the private Breadcrumbs, which turns a tap on an earlier crumb into that
 * crumb's index for onJump. Sort and layout changes go out through onSort and onToggleGrid;
 * nothing here changes the sort or the grid mode directly.
 */
package com.velrevik.drive.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrevik.drive.R
import com.velrevik.drive.data.SortOrder

@Composable
fun BrowseToolbar(
    state: BrowseUiState,
    ui: BrowseUi,
    onJump: (Int) -> Unit,
    onSort: (SortOrder) -> Unit,
    onToggleGrid: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weighted Box stays in place even while a search hides the crumbs, so the sort and
        // layout buttons remain pinned at the right end.
        Box(Modifier.weight(1f)) {
            if (!state.searchActive) {
                // Non-browsable views show a single crumb with the view's title.
                val crumbs = if (state.view.browsable) state.path
                             else listOf(Crumb(null, titleRes = state.view.titleRes))
                Breadcrumbs(crumbs = crumbs, onJump = onJump)
            }
        }
        Box {
            IconButton(onClick = { ui.sortOpen = true }) { Icon(painterResource(R.drawable.ic_sort), stringResource(R.string.action_sort)) }
            DropdownMenu(expanded = ui.sortOpen, onDismissRequest = { ui.sortOpen = false }) {
                // Every SortOrder entry is listed in declaration order, and a pick closes the menu
                // before handing the order to onSort. Unselected rows get a Spacer of the check
                // icon's 18 dp size, so all labels line up with the selected one.
                SortOrder.entries.forEach { order ->
                    DropdownMenuItem(
                        text = { Text(stringResource(order.labelRes)) },
                        onClick = { ui.sortOpen = false; onSort(order) },
                        trailingIcon = {
                            if (state.sort == order) Icon(painterResource(R.drawable.ic_check), null, Modifier.size(18.dp)) else Spacer(Modifier.size(18.dp))
                        },
                    )
                }
            }
        }
        // The icon shows the layout a tap would switch to, so grid mode shows the list icon.
        // Flipping the flag itself is left to onToggleGrid.
        IconButton(onClick = onToggleGrid) {
            Icon(
                painter = painterResource(if (ui.gridMode) R.drawable.ic_view_list else R.drawable.ic_view_grid),
                contentDescription = if (ui.gridMode) stringResource(R.string.sort_list) else stringResource(R.string.sort_grid),
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

@Composable
fun TrashHintBar(
    onSelectAll: () -> Unit,
    onEmptyTrash: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The hint text takes all the width left over after the two buttons.
        Text(
            text = stringResource(R.string.hint_trash),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.outline,
        )
        TextButton(onClick = onSelectAll) {
            Text(stringResource(R.string.action_select_all))
        }
        // Empty trash is tinted with the error colour as the destructive action.
        TextButton(onClick = onEmptyTrash) {
            Text(stringResource(R.string.action_empty_trash),
                color = MaterialTheme.colorScheme.error)
        }
    }
    // The divider is emitted as a sibling after the Row, so it sits below it only when the caller
    // places children vertically.
    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
}

@Composable
private fun Breadcrumbs(crumbs: List<Crumb>, onJump: (Int) -> Unit) {
    val scroll = rememberScrollState()
    // Horizontal scrolling lets a long path run past the space the toolbar gives it.
    Row(
        Modifier.horizontalScroll(scroll).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        crumbs.forEachIndexed { i, crumb ->
            val last = i == crumbs.lastIndex
            // Only earlier crumbs can be tapped. The last one is the current location, so it is
            // disabled and its click guard never calls onJump. With crumbs A, B, C, tapping A
            // calls onJump(0) and tapping B calls onJump(1). A non-browsable view's single crumb
            // is always the last, so it never jumps.
            TextButton(onClick = { if (!last) onJump(i) }, enabled = !last) {
                Text(
                    crumbText(crumb),
                    style = MaterialTheme.typography.labelLarge,
                    color = if (last) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline,
                    fontWeight = if (last) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
            // Arrows go only between crumbs, never after the last. Each arrow is centred
            // vertically on its own, while the row itself aligns to the top.
            if (!last) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(16.dp).align(Alignment.CenterVertically),
                tint = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}
