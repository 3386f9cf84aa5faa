/*
 * Draws loading placeholders for a drive file list and a drive grid, both made only of
 * SkeletonBlock shapes and Box spacers. The list stacks one row per item, while the grid rounds
 * the item count up into whole rows of equal-width tiles.
 */
package com.velrevik.drive.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velrevik.core.designsystem.components.SkeletonBlock

/** List placeholder: an icon block followed by two text lines per row. */
@Composable
fun SkeletonDriveList(count: Int = 10, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth()) {
        // The row index i only selects the first text line's width, so that adjacent rows don't
        // look identical.
        repeat(count) { i ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SkeletonBlock(modifier = Modifier.size(38.dp), shape = RoundedCornerShape(10.dp))
                Column(
                    modifier = Modifier.padding(start = 16.dp).fillMaxWidth(),
                ) {
                    // Widths cycle every three rows: rows 0, 3 and 6 get 0.62, rows 1 and 4 get
                    // 0.45, and rows 2 and 5 get 0.55.
                    SkeletonBlock(Modifier.fillMaxWidth(if (i % 3 == 0) 0.62f else if (i % 3 == 1) 0.45f else 0.55f).height(14.dp))
                    Box(Modifier.height(7.dp))
                    SkeletonBlock(Modifier.fillMaxWidth(0.32f).height(11.dp))
                }
            }
        }
    }
}

/** Grid placeholder: tiles with a thumbnail and two caption lines. */
@Composable
fun SkeletonDriveGrid(columns: Int = 2, count: Int = 12, modifier: Modifier = Modifier) {
    // Ceiling division: with 12 items in 2 columns this gives 6 rows, and with 5 items it gives
    // (5+1)/2 = 3.
    val rows = (count + columns - 1) / columns
    Column(modifier.fillMaxWidth().padding(10.dp)) {
        // Every row fills all columns, so 5 items in 2 columns draws 6 tiles.
        repeat(rows) {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(columns) { c ->
                    Column(Modifier.weight(1f).padding(end = if (c == columns - 1) 0.dp else 10.dp)) {
                        SkeletonBlock(
                            Modifier.fillMaxWidth().aspectRatio(1.25f),
                            shape = RoundedCornerShape(12.dp),
                        )
                        Box(Modifier.height(8.dp))
                        SkeletonBlock(Modifier.fillMaxWidth(0.8f).height(11.dp))
                        Box(Modifier.height(5.dp))
                        SkeletonBlock(Modifier.fillMaxWidth(0.4f).height(9.dp))
                    }
                }
            }
        }
    }
}
