/*
 * Shows every transfer that TransferCenter tracks, grouped by stage into three titled sections of
 * one lazy list, or a full-screen empty message when there are none. Each new item list from
 * TransferCenter recomposes the screen and re-runs the filters. The clear-log button calls both
 * TransferCenter and TransferStore. The back gesture and the arrow both call onClose.
 */
package com.velrevik.drive.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velrevik.core.designsystem.components.FullScreenMessage
import com.velrevik.core.designsystem.components.ReadableWidth
import com.velrevik.drive.R
import com.velrevik.drive.transfers.TransferCenter
import com.velrevik.drive.transfers.TransferStore

/**
 * The in-app transfer manager: lists what [TransferCenter] tracks, split into what's
 * moving, what needs attention, and what's finished.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TransfersScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // Collection pauses while the lifecycle is below STARTED, so updates arrive only while the
    // screen is visible.
    val items by TransferCenter.items.collectAsStateWithLifecycle()
    // Back closes the screen.
    BackHandler { onClose() }

    // Paused counts as in progress. An item whose stage is none of Active, Paused, Failed or Done
    // appears in no section, yet it still suppresses the empty message, since that check uses the
    // unfiltered list.
    val active = items.filter { it.stage == TransferCenter.Stage.Active || it.stage == TransferCenter.Stage.Paused }
    val needsAttention = items.filter { it.stage == TransferCenter.Stage.Failed }
    val finished = items.filter { it.stage == TransferCenter.Stage.Done }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.nav_transfers)) },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.action_back))
                    }
                },
                actions = {
                    if (needsAttention.isNotEmpty() || finished.isNotEmpty()) {
                        // The button appears only while a Failed or Done item exists, so Active or
                        // Paused items alone never offer it.
                        TextButton(onClick = {
                            TransferCenter.clearFinished()
                            TransferStore.clearEnded(context)
                        }) { Text(stringResource(R.string.action_clear_log)) }
                    }
                },
            )
        },
    ) { inner ->
        if (items.isEmpty()) {
            FullScreenMessage(
                title = stringResource(R.string.empty_no_transfers),
                message = stringResource(R.string.transfers_empty_hint),
                modifier = Modifier.padding(inner),
            )
            // Returning here keeps the empty message and the list from ever showing together.
            return@Scaffold
        }
        ReadableWidth {
            // stringResource needs a composable context, which the LazyListScope builder below
            // lacks, so titles are resolved here first.
            val activeTitle = stringResource(R.string.state_in_progress)
            val needsAttentionTitle = stringResource(R.string.state_needs_attention)
            val doneTitle = stringResource(R.string.state_finished)
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(inner),
            ) {
                // Call order fixes the display order: in progress, then needs attention, then
                // finished.
                section(activeTitle, active)
                section(needsAttentionTitle, needsAttention)
                section(doneTitle, finished)
            }
        }
    }
}

/**
 * Adds nothing for an empty list. Keys must be unique across the whole LazyColumn. Headers use the
 * title, and rows use the item id. Each item has exactly one stage, so no id is added by two
 * sections.
 */
private fun LazyListScope.section(title: String, rows: List<TransferCenter.Item>) {
    if (rows.isEmpty()) return
    item(key = "header:$title") {
        Text(
            text = title,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 20.dp, top = 18.dp, bottom = 4.dp),
        )
    }
    // Keying by id lets Compose keep a row's identity when the item moves between sections.
    items(rows, key = { it.id }) { row ->
        Column {
            TransferRow(row)
            // Every row, including a section's last, is followed by a hairline divider.
            HorizontalDivider(
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant,
            )
        }
    }
}
