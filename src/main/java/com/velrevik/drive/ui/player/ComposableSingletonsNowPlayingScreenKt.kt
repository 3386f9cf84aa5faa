package com.velrevik.drive.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velrevik.drive.R

/**
 * Each lambda is built once and held here, so every call site gets the same instance on every
 * recomposition.
 */
object `ComposableSingletons$NowPlayingScreenKt` {
    /**
     * Singleton Compose lambda #1: minimize icon.
     */
    internal val lambda_1: @Composable () -> Unit = composableLambdaInstance(
        1981664706,
        false,
        @Composable {
            // Minimize uses a vector icon, while the skip icons below use drawables.
            Icon(
                imageVector = Icons.Filled.KeyboardArrowDown,
                contentDescription = stringResource(R.string.action_minimize),
                modifier = Modifier.size(28.dp),
            )
        },
    ) as @Composable () -> Unit

    /**
     * Singleton Compose lambda #2: skip-previous icon.
     */
    internal val lambda_2: @Composable () -> Unit = composableLambdaInstance(
        1416661386,
        false,
        @Composable {
            // contentDescription labels each icon for screen readers, since the icon carries no
            // text.
            Icon(
                painter = painterResource(R.drawable.ic_skip_prev),
                contentDescription = stringResource(R.string.action_previous),
                modifier = Modifier.size(34.dp),
            )
        },
    ) as @Composable () -> Unit

    /**
     * Singleton Compose lambda #3: skip-next icon.
     */
    internal val lambda_3: @Composable () -> Unit = composableLambdaInstance(
        1481887539,
        false,
        @Composable {
            Icon(
                painter = painterResource(R.drawable.ic_skip_next),
                contentDescription = stringResource(R.string.action_next),
                modifier = Modifier.size(34.dp),
            )
        },
    ) as @Composable () -> Unit
}
