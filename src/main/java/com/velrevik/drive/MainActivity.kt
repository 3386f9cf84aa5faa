/*
 * Gates the drive browser behind an account session and turns incoming intents into Compose state
 * for it. onCreate builds the account manager and a DriveSessionGate whose onGate callback sets
 * gate, which DriveGateScreen renders with BrowseScreen and UpdatePrompt as its content. Shared
 * files and folder-open requests land in pendingUploads and pendingOpen, and BrowseScreen clears
 * them through its callbacks. Unshared uploads survive recreation through the saved state, and an
 * unauthorized response from DriveSession drops the token and restarts acquisition.
 */
package com.velrevik.drive

import android.Manifest
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velrevik.core.auth.AppLocale
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.core.auth.VelrevikServices
import com.velrevik.core.designsystem.VelrevikTheme
import com.velrevik.core.network.HttpClientFactory
import com.velrevik.core.update.UpdatePrompt
import com.velrevik.drive.data.DriveSession
import com.velrevik.drive.playback.PipState
import com.velrevik.drive.playback.PlayerBridge
import com.velrevik.drive.transfers.TransferRestore
import com.velrevik.drive.ui.BrowseScreen

class MainActivity : ComponentActivity() {

    private lateinit var accounts: VelrevikAccountManager
    internal lateinit var sessionGate: DriveSessionGate
    /**
     * Compose state, so every onGate call from the session gate recomposes the screen; it stays
     * Loading until acquire reports.
     */
    private var gate by mutableStateOf<Gate>(Gate.Loading)

    // Files shared into the app and a folder to open, each cleared once the browser consumes it.
    private var pendingUploads by mutableStateOf<List<Uri>>(emptyList())
    private var pendingOpen by mutableStateOf<Pair<Long, String>?>(null)

    /**
     * The result is ignored: the app continues whether or not notifications are granted.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Handed to DriveSessionGate as its sign-in launcher; the result callback here is empty.
     */
    private val hubSignIn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    /**
     * With shares false only the folder request is read, so shares already taken are not queued
     * again.
     */
    private fun consumeIntent(intent: Intent?, shares: Boolean = true) {
        if (intent == null) return
        // A specific folder was requested to be opened.
        intent.getLongExtra(EXTRA_OPEN_FOLDER, -1L).takeIf { it > 0 }?.let { id ->
            pendingOpen = id to (intent.getStringExtra(EXTRA_OPEN_FOLDER_NAME)
                ?: getString(R.string.share_shared_folder))
            // Removing the extra means the same intent, read again by onCreate after recreation,
            // yields -1 and reopens nothing; ids of 0 or below are ignored.
            intent.removeExtra(EXTRA_OPEN_FOLDER)
        }
        // A recreated activity keeps its shares in the saved state instead (see onCreate).
        if (shares) when (intent.action) {
            // Files shared into the app arrive as stream URIs.
            Intent.ACTION_SEND_MULTIPLE ->
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                    ?.let { pendingUploads = it }
            // Each share replaces pendingUploads rather than appending, and a missing stream
            // leaves the earlier list as it was.
            Intent.ACTION_SEND ->
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { pendingUploads = listOf(it) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        consumeIntent(intent)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Before Android 12, enter picture-in-picture manually while a video is playing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && PipState.videoPlaying) {
            // Any failure to enter picture-in-picture is swallowed, so leaving the app is not
            // disrupted.
            runCatching { enterPictureInPictureMode(PictureInPictureParams.Builder().build()) }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Mirrors the current mode into shared state for code outside the activity.
        PipState.active = isInPictureInPictureMode
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping before super makes resources, including the fallback folder name in
        // consumeIntent, resolve in the app locale.
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Set before any session work below, so requests from this activity carry this agent.
        HttpClientFactory.setDeviceUserAgent("VelrevikDrive/${BuildConfig.VERSION_NAME} (${VelrevikServices.deviceModel()}; Android ${Build.VERSION.RELEASE})")

        accounts = VelrevikAccountManager(this)
        sessionGate = DriveSessionGate(
            activity = this,
            accounts = accounts,
            signIn = hubSignIn,
            onGate = { gate = it },
        )
        TransferRestore.restore(applicationContext)
        // This handles the launch intent. Intents delivered to the running activity go through
        // onNewIntent. A recreated activity takes the shares not yet uploaded from its saved state,
        // since the intent still holds those it had already taken.
        savedInstanceState?.getParcelableArrayList<Uri>(STATE_UPLOADS)?.let { pendingUploads = it }
        // On a fresh launch savedInstanceState is null and shares are read; after recreation the
        // bundle restores, for example, 2 of 3 shares still pending instead of all 3 from the
        // intent.
        consumeIntent(intent, shares = savedInstanceState == null)
        PlayerBridge.connect(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Hopped onto the UI thread because it changes Compose state. The token is invalidated
        // while DriveSession still holds it, before clear(), and acquisition restarts with no
        // preferred account.
        DriveSession.onUnauthorized = {
            runOnUiThread {
                accounts.invalidateToken(DriveSession.currentToken())
                DriveSession.clear()
                gate = Gate.Loading
                sessionGate.acquire(null)
            }
        }

        // Acquire with the preferred account.
        sessionGate.acquire(DriveSession.preferredAccount(this))

        setContent {
            VelrevikTheme {
                DriveGateScreen(
                    gate = gate,
                    onGetServices = { VelrevikServices.openListing(this, false, APPS_PAGE) },
                    onRecheck = { gate = Gate.Loading; sessionGate.acquire(null) },
                    onSignIn = { sessionGate.launchSignIn() },
                ) {
                    // Switching account resets the gate to Loading before acquiring with the
                    // chosen email, so the browser is replaced while the new session is fetched.
                    BrowseScreen(
                        onSwitchAccount = { email -> gate = Gate.Loading; sessionGate.acquire(email) },
                        onAddAccount = { sessionGate.launchSignIn() },
                        onManageAccounts = { startActivity(Intent(Settings.ACTION_SYNC_SETTINGS)) },
                        pendingUploads = pendingUploads,
                        onUploadsDone = { pendingUploads = emptyList() },
                        pendingOpen = pendingOpen,
                        onSharedConsumed = { pendingOpen = null },
                    )
                    UpdatePrompt()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Copied into an ArrayList as the bundle requires; the list holds only shares not yet
        // uploaded, since onUploadsDone empties it.
        outState.putParcelableArrayList(STATE_UPLOADS, ArrayList(pendingUploads))
    }

    override fun onResume() {
        super.onResume()
        sessionGate.onResume()
    }

    companion object {
        // Folder id (with optional name) to open directly.
        const val EXTRA_OPEN_FOLDER = "velrevik.open_folder"
        const val EXTRA_OPEN_FOLDER_NAME = "velrevik.open_folder_name"
        const val EXTRA_SHARE_ITEM = "velrevik.share_item"
        /**
         * Bundle key written in onSaveInstanceState and read back in onCreate.
         */
        private const val STATE_UPLOADS = "velrevik.pending_uploads"
    }
}
