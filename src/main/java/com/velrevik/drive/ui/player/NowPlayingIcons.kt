/*
 * Holds three composable lambdas for the now-playing controls: a minimize arrow from the Material
 * icon set at 28 dp, and previous and next icons from app drawables at 34 dp, each described by a
 * string resource.
 */
package com.velrevik.drive.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velrevik.drive.R

object NowPlayingIcons {
    internal val minimizeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.KeyboardArrowDown,
            contentDescription = stringResource(R.string.action_minimize),
            modifier = Modifier.size(28.dp),
        )
    }

    internal val previousIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_skip_prev),
            contentDescription = stringResource(R.string.action_previous),
            modifier = Modifier.size(34.dp),
        )
    }

    internal val nextIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_skip_next),
            contentDescription = stringResource(R.string.action_next),
            modifier = Modifier.size(34.dp),
        )
    }
}
