package com.velrevik.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * A localized resource name wins over name; name is used only when titleRes is null.
 */
@Composable
fun crumbText(crumb: Crumb): String = crumb.titleRes?.let { stringResource(it) } ?: crumb.name
