package com.velrevik.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrevik.core.network.DriveItemDto
import com.velrevik.drive.R
import com.velrevik.drive.data.FOLDER_COLORS
import com.velrevik.drive.data.FOLDER_ICON_KEYS

/**
 * Picks a folder's icon from [FOLDER_ICON_KEYS] and colour from [FOLDER_COLORS], starting from the
 * folder's current choice. "default" is applied as null, which restores the default look.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun CustomizeSheet(item: DriveItemDto, onDismiss: () -> Unit, onApply: (icon: String?, color: String?) -> Unit) {
    var icon by remember { mutableStateOf(item.icon ?: "default") }
    var color by remember { mutableStateOf(item.color ?: "default") }
    val dark = isSystemInDarkTheme()

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text(
            stringResource(R.string.action_customise_folder), style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        )
        Section(stringResource(R.string.label_section_icon))
        FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FOLDER_ICON_KEYS.forEach { key ->
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (key == icon) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
                        .selectable(selected = key == icon, onClick = { icon = key })
                        .semantics { contentDescription = key },
                    contentAlignment = Alignment.Center,
                ) {
                    // The glyph previews the key with the chosen colour; a custom picture is left out.
                    FolderGlyph(item.copy(icon = key, color = color, icon_key = null), 26.dp)
                }
            }
        }
        Section(stringResource(R.string.label_section_colour))
        FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            FOLDER_COLORS.forEach { c ->
                val label = stringResource(c.labelRes)
                Box(
                    Modifier
                        .padding(vertical = 4.dp)
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(if (dark) c.dark else c.light)
                        .border(if (c.key == color) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                        .selectable(selected = c.key == color, onClick = { color = c.key })
                        .semantics { contentDescription = label },
                    contentAlignment = Alignment.Center,
                ) {
                    if (c.key == color) Icon(painterResource(R.drawable.ic_check), null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.surface)
                }
            }
        }
        TextButton(
            onClick = { onApply(icon.takeIf { it != "default" }, color.takeIf { it != "default" }) },
            modifier = Modifier.align(Alignment.End).padding(horizontal = 16.dp),
        ) { Text(stringResource(R.string.action_done)) }
        Spacer(Modifier.padding(bottom = 20.dp))
    }
}

@Composable
private fun Section(title: String) = Text(
    title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 6.dp),
)
