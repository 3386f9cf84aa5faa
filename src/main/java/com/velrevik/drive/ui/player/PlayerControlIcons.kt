/*
 * Holds two composable lambdas for player controls, both tinted white and described by string
 * resources: a back arrow that mirrors in right-to-left layouts and a 20 dp settings gear.
 */
package com.velrevik.drive.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velrevik.drive.R

object PlayerControlIcons {
    /**
     * No size modifier is set here, so this icon takes Material3's default icon size.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.action_close),
            tint = Color.White,
        )
    }

    internal val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = stringResource(R.string.action_settings),
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
    }
}
