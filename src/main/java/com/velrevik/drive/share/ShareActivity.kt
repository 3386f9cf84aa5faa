package com.velrevik.drive.share

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.core.auth.SessionRenewal
import com.velrevik.core.designsystem.VelrevikTheme
import com.velrevik.core.designsystem.components.FullScreenLoading
import com.velrevik.core.network.resolveShare
import com.velrevik.drive.MainActivity
import kotlinx.coroutines.launch

/**
 * Entry point for share links (`/s/{id}`).
 *
 * Links without a share id are handed to the browser right away. Otherwise,
 * when there is a signed-in session and the share resolves to a folder, the
 * folder is opened in the app; in every other case the share screen is shown,
 * which can open the link in the browser.
 */
class ShareActivity : ComponentActivity() {

    /**
     * Starts true so the loading screen shows until `decide` falls back to the share screen.
     */
    private var deciding by mutableStateOf(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        val data: Uri? = intent.data
        // For a `/s/{id}` link the first path segment is "s", so "/s/abc123" gives "abc123".
        val shareId = data?.pathSegments?.getOrNull(1)
        // A missing or non-numeric `item` becomes null instead of failing.
        val itemId = data?.getQueryParameter("item")?.toLongOrNull()

        if (shareId.isNullOrBlank()) {
            openInBrowser(data)
            finish(); return
        }

        setContent {
            VelrevikTheme {
                if (deciding) {
                    FullScreenLoading()
                } else {
                    ShareScreen(
                        shareId = shareId,
                        itemId = itemId,
                        onOpenInBrowser = { openInBrowser(data) },
                        onClose = { finish() },
                    )
                }
            }
        }

        decide(shareId, itemId)
    }

    private fun decide(shareId: String, itemId: Long?) {
        lifecycleScope.launch {
            val token = tokenOrNull()
            // Without a token the share is never resolved, so the share screen is shown.
            val resolution = token?.let { resolveShare(shareId, it) }
            if (resolution != null && resolution.isFolder) {
                startActivity(
                    Intent(this@ShareActivity, MainActivity::class.java).apply {
                        putExtra(MainActivity.EXTRA_OPEN_FOLDER, resolution.itemId)
                        putExtra(MainActivity.EXTRA_OPEN_FOLDER_NAME, resolution.name)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    },
                )
                finish()
            } else {
                // No session, nothing resolved, or not a folder: show the share screen.
                deciding = false
            }
        }
    }

    /**
     * Only the first account is used, and any exception while getting or renewing the token yields
     * null.
     */
    private suspend fun tokenOrNull(): String? = runCatching {
        val manager = VelrevikAccountManager(this)
        val account = manager.accounts().firstOrNull() ?: return@runCatching null
        val token = manager.requestToken(this, account) ?: return@runCatching null
        SessionRenewal.ensureFresh(manager, account, token)
    }.getOrNull()

    private fun openInBrowser(uri: Uri?) {
        if (uri == null) return
        // An exception from the launch, such as no app handling the link, is swallowed.
        runCatching {
            startActivity(
                Intent(Intent.ACTION_VIEW, uri).apply {
                    `package` = null
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    // Needed because this activity may finish right after launching the browser.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
            )
        }
    }
}
