/*
 * Holds the signed-in Drive account email and token in one process-wide object. The shared api
 * gets a lambda that reads the current token, not a fixed value. start sets email and token, bumps
 * a Compose counter and saves the email to shared preferences. clear drops only the token and
 * email.
 */
package com.velrevik.drive.data

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.velrevik.core.network.DriveApi
import com.velrevik.core.network.HttpClientFactory

/** App-wide signed-in account/token holder for the Drive service. */
object DriveSession {
    private val accountEmailState = mutableStateOf<String?>(null)
    val accountEmail: String? get() = accountEmailState.value
    private fun setAccountEmail(email: String?) { accountEmailState.value = email }

    /** Compose state too: counts session starts, so UI can react to each new one. */
    private val startsState = mutableStateOf(0)
    val starts: Int get() = startsState.value

    private const val PREFS = "velrevik-drive"
    private const val KEY_SELECTED = "selected_account"

    @Volatile private var token: String? = null

    val api: DriveApi = DriveApi(HttpClientFactory.create("https://drive.example/api") { token })

    @Volatile var onUnauthorized: (() -> Unit)? = null

    fun start(email: String, newToken: String, context: Context) {
        setAccountEmail(email)
        token = newToken
        // Bumping the counter changes Compose state even when the same email signs in again, which
        // a value compare on the email alone would miss.
        startsState.value++
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_SELECTED, email).apply()
    }

    fun preferredAccount(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SELECTED, null)

    fun currentToken(): String? = token

    /**
     * The saved preference and the counter are kept, so preferredAccount still returns the last
     * email after clear.
     */
    fun clear() {
        token = null
        setAccountEmail(null)
    }
}
