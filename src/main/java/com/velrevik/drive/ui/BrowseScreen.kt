/*
 * Builds the main drive browsing screen. It collects the view model's state and the player
 * session, keeps per-screen UI flags in a `ui` holder, and feeds both into a navigation drawer and
 * a scaffold that shows a toolbar or selection bar above the listing. Effects run first: they
 * handle the pending shared item, sync the language and reload a failed listing on a new session.
 * Dialogs come next, and when `BrowseFullscreen` reports true, nothing else is drawn. User actions
 * either call the view model or flip flags on `ui` that the dialog and overlay composables read,
 * and sort and grid choices are also saved through `ViewPrefs`.
 */
package com.velrevik.drive.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.drive.data.DriveSession
import com.velrevik.drive.data.ViewPrefs
import com.velrevik.drive.playback.PlayerBridge
import kotlinx.coroutines.launch

/**
 * The default view model is keyed by the signed-in email, so each account gets its own instance
 * and state; "drive" is the key when no email is set. `pendingUploads` goes to the upload pickers,
 * which report back through `onUploadsDone`, and `pendingOpen` goes to `BrowseEffects`.
 */
@Composable
fun BrowseScreen(
    onSwitchAccount: (email: String) -> Unit,
    onAddAccount: () -> Unit,
    onManageAccounts: () -> Unit,
    pendingUploads: List<Uri> = emptyList(),
    onUploadsDone: () -> Unit = {},
    pendingOpen: Pair<Long, String>? = null,
    onSharedConsumed: () -> Unit = {},
    model: BrowseViewModel =
        viewModel(key = DriveSession.accountEmail ?: "drive"),
) {
    val context = LocalContext.current
    val state by model.state.collectAsState()
    // The UI holder starts with the saved grid preference, and the grid toggle below writes
    // changes back to the same preference.
    val ui = rememberBrowseUi(ViewPrefs.isGrid(context))
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val playback by PlayerBridge.session.collectAsState()

    BrowseEffects(state, ui, model, snackbarHostState, pendingOpen, onSharedConsumed)
    // Runs once per view model instance, not on every recomposition.
    LaunchedEffect(model) { model.syncLanguage(context) }
    // The view model outlives a lost session (same account key): a listing that failed, as on a
    // 401, loads again with each new session start, whether or not the gate showed Loading.
    LaunchedEffect(model, DriveSession.starts) { if (model.state.value.error != null) model.refresh() }

    val pickers = rememberUploadPickers(state, model, coroutineScope, pendingUploads, onUploadsDone)
    // Rebuilt on each recomposition, so clicks and long presses always see the current state.
    val opener = ItemOpener(context, state, ui, model)

    // Dialogs are composed before the early return, so they stay on screen even while the
    // fullscreen content replaces the rest.
    BrowseDialogs(state, ui, model)
    if (BrowseFullscreen(ui)) return

    BrowseOverlays(state, ui, model, pickers.files, pickers.folder)

    // System back leaves a subfolder one level at a time.
    BackHandler(enabled = state.view.browsable && state.path.size > 1) { model.back() }

    val accountEmail = DriveSession.accountEmail
    // Recomputed only when the account email changes. The result is null when there is no email,
    // no matching account or no user for it.
    val avatarUrl = remember(accountEmail) {
        val manager = VelrevikAccountManager(context)
        DriveSession.accountEmail
            ?.let { manager.accountByEmail(it) }
            ?.let { manager.userFor(it) }
            ?.resolvedAvatarUrl
    }

    Box(contentAlignment = Alignment.TopStart) {
        ModalNavigationDrawer(
            drawerState = drawerState,
            drawerContent = {
                DriveDrawer(
                    view = state.view,
                    pins = state.pins,
                    storage = state.storage,
                    onSelect = { view ->
                        coroutineScope.launch { drawerState.close() }
                        model.select(view)
                    },
                    onOpenPin = { pin ->
                        coroutineScope.launch { drawerState.close() }
                        if (pin.isFolder) model.open(pin) else ui.sheetItem = pin
                    },
                    onOpenTransfers = {
                        coroutineScope.launch { drawerState.close() }
                        ui.transfersOpen = true
                    },
                )
            },
        ) {
            Scaffold(
                topBar = {
                    BrowseTopBar(
                        state = state,
                        ui = ui,
                        viewModel = model,
                        avatarUrl = avatarUrl,
                        onMenu = { coroutineScope.launch { drawerState.open() } },
                    )
                },
                bottomBar = { BrowseBottomBars(playback, ui) },
                snackbarHost = { SnackbarHost(snackbarHostState) },
                floatingActionButton = { CreateFab(state, ui) },
            ) { padding ->
                Column(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The selection bar replaces the toolbar whenever at least one item is
                    // selected.
                    if (ui.selected.isNotEmpty()) {
                        SelectionBar(
                            selectedCount = ui.selected.size,
                            onClear = { ui.clearSelection() },
                            onRestore = {
                                model.restoreMany(ui.selected.toList())
                                ui.clearSelection()
                            },
                            onDelete = { ui.confirmDeleteSelected = true },
                            onSelectAll = { ui.selected = state.items.map { it.id }.toSet() },
                            onDeselectAll = { ui.clearSelection() },
                            onInvert = {
                                ui.selected = state.items.map { it.id }.toSet() - ui.selected
                            },
                        )
                    } else {
                        BrowseToolbar(
                            state = state,
                            ui = ui,
                            onJump = model::jumpTo,
                            onSort = { order ->
                                model.setSort(order)
                                ViewPrefs.setSort(context, order)
                            },
                            onToggleGrid = {
                                ui.gridMode = !ui.gridMode
                                ViewPrefs.setGrid(context, ui.gridMode)
                            },
                        )
                    }
                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = MaterialTheme.colorScheme.outlineVariant,
                    )
                    GuestBanner(state.access)
                    // Shown only in Trash with at least one item and no selection, because the
                    // selection bar covers those actions once something is picked.
                    if (state.view is DriveView.Trash && state.items.isNotEmpty() && ui.selected.isEmpty()) {
                        TrashHintBar(
                            onSelectAll = {
                                ui.selected = state.items.map { it.id }.toSet()
                            },
                            onEmptyTrash = { ui.confirmEmptyTrash = true },
                        )
                    }
                    // A pull gesture and the retry button both call `refresh`; only the pull
                    // passes `pullGesture = true`.
                    BrowseContent(
                        state = state,
                        gridMode = ui.gridMode,
                        selected = ui.selected,
                        scope = coroutineScope,
                        onSelectedChange = { ui.selected = it },
                        onRefresh = { model.refresh(pullGesture = true) },
                        onRetry = model::refresh,
                        onClickItem = opener::click,
                        onLongPressItem = opener::longPress,
                    )
                }
            }
        }

        // Drawn inside the outer `Box`, so it sits above the drawer and scaffold. Switching and
        // adding close the dialog before calling out, while managing leaves the open flag
        // unchanged.
        if (ui.accountsOpen) {
            DriveAccountsDialog(
                onDismiss = { ui.accountsOpen = false },
                onSwitch = { email -> ui.accountsOpen = false; onSwitchAccount(email) },
                onAdd = { ui.accountsOpen = false; onAddAccount() },
                onManage = onManageAccounts,
            )
        }
    }
}
