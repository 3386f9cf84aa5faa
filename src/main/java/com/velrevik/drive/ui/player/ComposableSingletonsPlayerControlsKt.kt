package com.velrevik.drive.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velrevik.drive.R

/**
 * Shared icon lambdas for the player controls. Tint is fixed to white rather than taken from the
 * surrounding content color.
 */
object `ComposableSingletons$PlayerControlsKt` {
    /**
     * Singleton Compose lambda #1: close icon.
     */
    internal val lambda_1: @Composable () -> Unit = composableLambdaInstance(
        2024747278,
        false,
        @Composable {
            // No size modifier, so this icon keeps Icon's default size.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.action_close),
                tint = Color.White,
            )
        },
    ) as @Composable () -> Unit

    /**
     * Singleton Compose lambda #2: settings icon.
     */
    internal val lambda_2: @Composable () -> Unit = composableLambdaInstance(
        449348612,
        false,
        @Composable {
            // Sized to 20dp, so it renders smaller than the close icon, which keeps the default
            // size.
            Icon(
                imageVector = Icons.Filled.Settings,
                contentDescription = stringResource(R.string.action_settings),
                modifier = Modifier.size(20.dp),
                tint = Color.White,
            )
        },
    ) as @Composable () -> Unit
}
