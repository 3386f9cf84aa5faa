package com.velrevik.core.auth

import android.accounts.Account
import com.velrevik.core.network.ApiException
import com.velrevik.core.network.DriveApi
import com.velrevik.core.network.HttpClientFactory
import kotlinx.coroutines.CancellationException

/** Makes sure a token is still accepted by the Drive service before a session starts on it. */
object SessionRenewal {

    private const val API_BASE = "https://drive.example/api"

    /**
     * Checks [token] against the Drive service. When it is refused (401), it is invalidated and a
     * fresh one is taken, once. Returns the live token; [token] itself when it was accepted, when
     * the check could not be made (no connection) or when no fresh token was granted.
     */
    suspend fun ensureFresh(accounts: VelrevikAccountManager, account: Account, token: String): String {
        if (!refused(token)) return token
        accounts.invalidateToken(token)
        return accounts.requestToken(null, account)?.takeIf { it.isNotEmpty() } ?: token
    }

    private suspend fun refused(token: String): Boolean {
        val client = HttpClientFactory.create(API_BASE) { token }
        return try {
            DriveApi(client).storage()
            false
        } catch (e: ApiException) {
            e.isUnauthorized()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        } finally {
            client.close()
        }
    }
}
