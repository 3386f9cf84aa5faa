package com.velrevik.drive

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.lifecycleScope
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.core.auth.VelrevikServices
import com.velrevik.core.auth.SessionRenewal
import com.velrevik.drive.data.DriveSession
import kotlinx.coroutines.launch

/**
 * Establishes and re-establishes the Drive session, and reports the resulting [Gate].
 *
 * A sign-in counts as done only when the last sign-in stamp is newer than the one seen
 * before the launch; this is checked in [onResume].
 */
class DriveSessionGate(
    private val activity: ComponentActivity,
    private val accounts: VelrevikAccountManager,
    private val signIn: ActivityResultLauncher<Intent>,
    private val onGate: (Gate) -> Unit,
) {

    /** Sign-in stamp seen before the launch, to tell a new sign-in from an old one. */
    private var signInStampBefore = 0L

    /** A sign-in has been launched and has not yet completed. */
    private var awaitingSignIn = false

    private var currentGate: Gate = Gate.Loading

    /**
     * Every change goes through here so currentGate, which onResume reads, matches the last gate
     * reported.
     */
    private fun gate(next: Gate) {
        currentGate = next
        onGate(next)
    }

    /** Decides the gate afresh. */
    fun acquire(preferEmail: String?) {
        activity.lifecycleScope.launch {
            if (!VelrevikServices.isInstalled(activity)) {
                gate(Gate.NeedServices)
                return@launch
            }

            val email = preferEmail ?: DriveSession.preferredAccount(activity)
            val account = accounts.accountByEmail(email) ?: accounts.accounts().firstOrNull()
            if (account == null) {
                // The sign-in screen stays behind the services app, so backing out of it leaves a
                // way to sign in; onResume still picks up a new sign-in.
                gate(Gate.NeedAccount)
                launchSignIn()
                return@launch
            }

            val token = accounts.requestToken(activity, account)
            if (token.isNullOrEmpty()) {
                gate(Gate.NeedAccount)
                return@launch
            }

            // Make sure the token is live before starting the session.
            val renewed = SessionRenewal.ensureFresh(accounts, account, token)
            DriveSession.start(account.name, renewed, activity)
            gate(Gate.Ready)
        }
    }

    fun launchSignIn() {
        // With no earlier sign-in the baseline is 0, so any later stamp counts as new.
        signInStampBefore = accounts.lastSignIn()?.second ?: 0L
        try {
            // Set before launching so the catch can clear it when the launch throws.
            awaitingSignIn = true
            signIn.launch(VelrevikServices.signInIntent())
        } catch (e: Exception) {
            awaitingSignIn = false
            gate(Gate.NeedServices)
        }
    }

    /** Finishes whatever the user did while the activity was away. */
    fun onResume() {
        if (awaitingSignIn) {
            val signed = accounts.lastSignIn()
            // Not newer (still 500 against a baseline of 500): not finished yet, so keep waiting
            // and check on the next resume.
            if (signed == null || signed.second <= signInStampBefore) return
            awaitingSignIn = false
            gate(Gate.Loading)
            // Prefer the account just signed in over the stored choice.
            acquire(preferEmail = signed.first)
        } else if (currentGate == Gate.NeedServices && VelrevikServices.isInstalled(activity)) {
            // Installed while we were away; the prompt on screen is now stale.
            gate(Gate.Loading)
            acquire(null)
        }
    }
}
