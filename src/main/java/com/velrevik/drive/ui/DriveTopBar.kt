/*
 * Renders the browser's app bar in one of two modes chosen by the caller. When not searching it
 * shows the title and a search button; when searching it shows a text field bound to query and a
 * close button. Apart from a focus requester the bar holds no state of its own, and every change
 * leaves through the callbacks. The caller must feed the text from onQueryChange back in as query,
 * or typing shows nothing. The avatar button reads the account email from DriveSession and calls
 * onOpenAccounts.
 */
package com.velrevik.drive.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velrevik.core.designsystem.components.VelrevikAvatar
import com.velrevik.drive.R
import com.velrevik.drive.data.DriveSession

/**
 * The browser's top bar: back inside a folder ([browsable]) or the drawer menu, the title or the
 * search field while [searching], the search toggle and the account avatar, which opens the
 * accounts dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DriveTopBar(
    title: String,
    browsable: Boolean,
    searching: Boolean,
    query: String,
    avatarUrl: String?,
    onOpenMenu: () -> Unit,
    onBack: () -> Unit,
    onOpenAccounts: () -> Unit,
    onOpenSearch: () -> Unit,
    onQueryChange: (String) -> Unit,
    onCloseSearch: () -> Unit,
) {
    // The navigation icon depends only on browsable, not on searching, so inside a folder the back
    // arrow stays visible while the search field is open.
    TopAppBar(
        navigationIcon = {
            if (browsable) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back))
                }
            } else {
                IconButton(onClick = onOpenMenu) {
                    Icon(Icons.Filled.Menu, stringResource(R.string.action_open_menu))
                }
            }
        },
        title = {
            if (searching) {
                // The field takes focus as soon as search opens.
                val focus = remember { FocusRequester() }
                // LaunchedEffect(Unit) runs each time the field enters composition, which means
                // every time search opens. runCatching swallows any exception from requestFocus,
                // such as the one thrown when the requester is not yet attached, so a failed
                // request just leaves the field unfocused.
                LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
                // The field is controlled: it shows only query, so its text changes only when the
                // caller passes the new value back. The transparent container colours let it blend
                // into the bar.
                TextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    placeholder = { Text(stringResource(R.string.action_search)) },
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                    ),
                )
            } else {
                // A long title is cut to one line with an ellipsis, so it does not push the action
                // icons aside.
                Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        },
        actions = {
            if (searching) {
                IconButton(onClick = onCloseSearch) {
                    Icon(Icons.Filled.Close, stringResource(R.string.action_close_search))
                }
            } else {
                IconButton(onClick = onOpenSearch) {
                    Icon(Icons.Filled.Search, stringResource(R.string.action_search))
                }
            }
            val accounts = stringResource(R.string.accounts_title)
            IconButton(onClick = onOpenAccounts, modifier = Modifier.semantics { contentDescription = accounts }) {
                // The button's accessibility label comes from the semantics modifier above. A null
                // account email reaches the avatar as an empty string.
                VelrevikAvatar(DriveSession.accountEmail ?: "", avatarUrl, size = 30.dp)
            }
        },
    )
}
