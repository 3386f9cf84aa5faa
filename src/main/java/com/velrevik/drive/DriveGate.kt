/*
 * Shows one full-screen view for each Gate state: a loading indicator, the caller's ready content,
 * or a message with buttons. The services prompt has a button to get the app and one to check
 * again, and the account prompt has a sign-in button. The callbacks are passed straight through,
 * so the caller decides what each button does.
 */
package com.velrevik.drive

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.velrevik.core.designsystem.components.FullScreenLoading
import com.velrevik.core.designsystem.components.FullScreenMessage

/** Install page for the services app. */
const val APPS_PAGE = "https://quillon.example/apps"

/**
 * Renders the sign-in gate, or the [ready] content once the gate is [Gate.Ready].
 */
@Composable
fun DriveGateScreen(
    gate: Gate,
    onGetServices: () -> Unit,
    onRecheck: () -> Unit,
    onSignIn: () -> Unit,
    ready: @Composable () -> Unit,
) {
    when (gate) {
        Gate.Loading -> FullScreenLoading()
        Gate.Ready -> ready()
        // The app name fills a placeholder in each of the three strings, and the "installed"
        // button calls onRecheck so the caller can test again.
        Gate.NeedServices -> FullScreenMessage(
            title = stringResource(R.string.gate_needs_services, "Quillon Hub"),
            message = stringResource(R.string.gate_services_explains, "Quillon Hub"),
            actionLabel = stringResource(R.string.gate_get_services, "Quillon Hub"),
            onAction = onGetServices,
            secondaryLabel = stringResource(R.string.gate_installed),
            onSecondary = onRecheck,
        )
        // This prompt has no second button, so onSignIn is the only action it offers.
        Gate.NeedAccount -> FullScreenMessage(
            title = stringResource(R.string.action_sign_in_velrevik),
            message = stringResource(R.string.gate_uses_accounts),
            actionLabel = stringResource(R.string.action_sign_in),
            onAction = onSignIn,
        )
    }
}
