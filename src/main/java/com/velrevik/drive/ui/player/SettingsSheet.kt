/*
 * Shows the player's settings bottom sheet, where the user picks a video quality or a playback
 * speed. The local `menu` state decides what the sheet shows: a root list of two rows, each
 * showing its current value, or one of two option lists. Tapping a root row only changes `menu`.
 * Tapping an option calls `onRendition` or `onSpeed` and then `onDismiss`, so changes are reported
 * through callbacks rather than held here.
 */
package com.velrevik.drive.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velrevik.drive.R
import com.velrevik.drive.playback.Rendition

/**
 * Speeds offered in the speed list. The check mark uses exact float equality, so a current speed
 * outside this list shows no check.
 */
val PLAYER_SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

/**
 * Bottom sheet with a main menu (Quality / Playback speed → current value) and
 * a drill‑in option list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerSettingsSheet(
    renditions: List<Rendition>,
    currentRendition: Int,
    speed: Float,
    onRendition: (Int) -> Unit,
    onSpeed: (Float) -> Unit,
    onDismiss: () -> Unit,
) {
    // Kept with remember, so the drill-in choice survives recomposition but restarts at "root"
    // whenever the sheet re-enters composition. Any other string falls to the empty else branch.
    var menu by remember { mutableStateOf("root") } // "root" | "quality" | "speed"
    ModalBottomSheet(onDismissRequest = onDismiss) {
        when (menu) {
            "quality" -> Column {
                renditions.forEachIndexed { index, rendition ->
                    OptionRow(rendition.label, selected = index == currentRendition) {
                        // The choice is reported before the dismiss request, so the caller gets
                        // the new index before closing the sheet.
                        onRendition(index)
                        onDismiss()
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
            "speed" -> Column {
                PLAYER_SPEEDS.forEach { option ->
                    OptionRow(speedLabel(option), selected = option == speed) {
                        onSpeed(option)
                        onDismiss()
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
            "root" -> Column {
                // An out-of-range index, such as -1 or any index into an empty list, falls back to
                // the "auto" label.
                val qualityValue = renditions.getOrNull(currentRendition)?.label ?: stringResource(R.string.label_auto)
                SettingsRow(stringResource(R.string.label_quality), qualityValue) { menu = "quality" }
                SettingsRow(stringResource(R.string.label_playback_speed), speedLabel(speed)) { menu = "speed" }
                Spacer(Modifier.height(20.dp))
            }
            else -> {}
        }
    }
}

@Composable
private fun SettingsRow(title: String, value: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the title take the leftover width, which pushes the value and arrow to
        // the row's end.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Text(value, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyMedium)
        Icon(
            Icons.Filled.KeyboardArrowDown,
            null,
            Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.outline,
        )
    }
}

@Composable
private fun OptionRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is always drawn, but it is transparent when not selected, so labels line up
        // whether or not a row is checked.
        Icon(
            Icons.Filled.Check,
            null,
            Modifier.size(20.dp),
            tint = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent,
        )
        Text(label, Modifier.padding(start = 16.dp), style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Whole speeds drop the decimal: 2f becomes "2x" and 0.75f becomes "0.75x". Exactly 1f shows the
 * "normal" string resource instead.
 */
@Composable
private fun speedLabel(speed: Float): String =
    if (speed == 1f) {
        stringResource(R.string.label_normal)
    } else {
        // Since speed % 1f is 0 only for whole numbers, 1.5f keeps toString() and shows "1.5x".
        val text = if (speed % 1f == 0f) speed.toInt().toString() else speed.toString()
        "${text}x"
    }
