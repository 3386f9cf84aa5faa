/*
 * Pairs a stored colour key and label with its light and dark colours.
 */
package com.velrevik.drive.data

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

data class FolderColor(val key: String, @StringRes val labelRes: Int, val light: Color, val dark: Color)
