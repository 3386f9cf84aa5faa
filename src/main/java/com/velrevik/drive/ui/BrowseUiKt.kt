@file:JvmName("BrowseUiKt")

package com.velrevik.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Browse-screen UI state, seeded with the initial grid mode. */
@Composable
internal fun rememberBrowseUi(gridMode: Boolean): BrowseUi =
    remember { BrowseUi().apply { this.gridMode = gridMode } }
