
package com.velrevik.drive.data

import androidx.compose.ui.graphics.Color
import com.velrevik.drive.R

/**
 * A named palette of folder colours, so the picker is a curated panel rather than a full
 * colour wheel. The key is what gets stored on the folder; we store the key, not the hex,
 * so a stored value always resolves against the *current* theme.
 *  - light = the colour used on a light surface;
 *  - dark  = the colour used on a dark surface.
 */
val FOLDER_COLORS: List<FolderColor> = listOf(
    FolderColor("default", R.string.label_default, Color(0xFF85837C), Color(0xFF908E85)),
    FolderColor("amber", R.string.colour_amber, Color(0xFFD97706), Color(0xFFF59E0B)),
    FolderColor("red", R.string.colour_red, Color(0xFFDC2626), Color(0xFFF87171)),
    FolderColor("pink", R.string.colour_pink, Color(0xFFDB2777), Color(0xFFF472B6)),
    FolderColor("purple", R.string.colour_purple, Color(0xFF7C3AED), Color(0xFFA78BFA)),
    FolderColor("blue", R.string.colour_blue, Color(0xFF2563EB), Color(0xFF60A5FA)),
    FolderColor("teal", R.string.colour_teal, Color(0xFF0D9488), Color(0xFF2DD4BF)),
    FolderColor("green", R.string.colour_green, Color(0xFF16A34A), Color(0xFF4ADE80)),
)

/** curated icon set the user can assign to a folder. */
val FOLDER_ICON_KEYS: List<String> = listOf(
    "default", "music", "image", "video", "star", "heart", "work", "code", "docs", "archive", "download", "game",
)

/**
 * The folder's custom colour for the active theme, or null when it should keep the default look
 * (key unset or "default"). Resolves a stored colour KEY against [FOLDER_COLORS]; an unknown key
 * also yields null, i.e. the default look.
 */
fun folderColor(key: String?, dark: Boolean): Color? {
    // Blank and "default" return null before the lookup, so the "default" entry's colours are
    // never returned from here.
    if (key.isNullOrBlank() || key == "default") return null
    // A key not in the palette, such as "orange", also gives null and the default look instead of
    // an error.
    val entry = FOLDER_COLORS.firstOrNull { it.key == key } ?: return null
    return if (dark) entry.dark else entry.light
}
