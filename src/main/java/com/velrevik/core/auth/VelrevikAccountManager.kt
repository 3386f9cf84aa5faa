package com.velrevik.core.auth

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import com.velrevik.core.network.HttpClientFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URI

/** A signed-in user as the services app describes the account. */
data class VelrevikUser(
    val email: String,
    val displayName: String?,
    val avatarUrl: String?,
) {
    /** [avatarUrl] made absolute against the Drive server (and pointed at `velrevik.server`). */
    val resolvedAvatarUrl: String?
        get() = avatarUrl?.takeIf { it.isNotBlank() }
            ?.let { HttpClientFactory.serverUrl(URI(SERVER).resolve(it).toString()) }

    private companion object {
        const val SERVER = "https://drive.example/"
    }
}

/**
 * The services app's accounts on this device, read through Android's [AccountManager].
 *
 * The services app stores each account's display name, avatar URL and the time of its last
 * sign-in as account user data under the keys below.
 */
class VelrevikAccountManager(context: Context) {

    /** Through the application context, so no activity (or its language context) is held. */
    private val manager = AccountManager.get(context.applicationContext)

    fun accounts(): List<Account> = manager.getAccountsByType(ACCOUNT_TYPE).toList()

    /** The account named [email] (ignoring case), or null. */
    fun accountByEmail(email: String?): Account? =
        email?.let { e -> accounts().firstOrNull { it.name.equals(e, ignoreCase = true) } }

    /**
     * A token for the Drive service; null when none is granted (the services app would need the
     * user first, or refused).
     */
    suspend fun requestToken(activity: Activity?, account: Account): String? =
        withContext(Dispatchers.IO) {
            runCatching {
                manager.getAuthToken(account, TOKEN_TYPE, null, activity, null, null)
                    .result.getString(AccountManager.KEY_AUTHTOKEN)
            }.getOrNull()
        }

    /** Drops [token] from the cache, so the next request takes a fresh one. */
    fun invalidateToken(token: String?) {
        if (token != null) manager.invalidateAuthToken(ACCOUNT_TYPE, token)
    }

    /** Email and stamp (epoch millis) of the newest sign-in the services app recorded, or null. */
    fun lastSignIn(): Pair<String, Long>? =
        accounts()
            .mapNotNull { a -> manager.getUserData(a, KEY_SIGNED_IN_AT)?.toLongOrNull()?.let { a.name to it } }
            .maxByOrNull { it.second }

    /** The user behind [account], or null when the services app recorded nothing for it. */
    fun userFor(account: Account): VelrevikUser? {
        val name = manager.getUserData(account, KEY_DISPLAY_NAME)
        val avatar = manager.getUserData(account, KEY_AVATAR_URL)
        if (name == null && avatar == null) return null
        return VelrevikUser(account.name, name, avatar)
    }

    companion object {
        const val ACCOUNT_TYPE = "com.quillon.account"
        const val TOKEN_TYPE = "drive"
        const val KEY_DISPLAY_NAME = "display_name"
        const val KEY_AVATAR_URL = "avatar_url"
        const val KEY_SIGNED_IN_AT = "signed_in_at"
    }
}
