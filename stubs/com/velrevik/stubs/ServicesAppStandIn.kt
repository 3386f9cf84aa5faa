package com.velrevik.stubs

/*
 * STAND-IN for the services/sign-in app "Quillon Hub" (com.quillon.hub), which is not rebuilt here:
 * no sign-in service, only what the app on the device sees of it. Under Robolectric it installs the
 * package (ShadowPackageManager), registers the account type and, for each sign-in, puts the account
 * into Android's AccountManager with its token, display name, avatar URL and sign-in stamp, the way
 * the real app does. The app's own code (com.velrevik.core.auth) reads all of it unchanged.
 * The users and their tokens come from the Drive stand-in (DriveStubServer.users).
 */

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.core.auth.VelrevikServices
import org.robolectric.Shadows.shadowOf

object ServicesAppStandIn {

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Installs the services app: its package and its account type, with no account yet. */
    fun install() {
        shadowOf(app.packageManager).addPackage(VelrevikServices.PACKAGE)
        shadowOf(AccountManager.get(app)).addAuthenticator(VelrevikAccountManager.ACCOUNT_TYPE)
    }

    /**
     * What a sign-in of [user] in the services app leaves behind: the account (added when new),
     * the user's current token on the Drive server, the display name, the avatar URL and the
     * sign-in stamp [at] (epoch milliseconds; the seed's own stamp unless given).
     */
    fun signIn(user: SeedUser, at: Long = user.signedInAt) {
        val manager = AccountManager.get(app)
        val account = Account(user.email, VelrevikAccountManager.ACCOUNT_TYPE)
        manager.addAccountExplicitly(account, null, null)
        manager.setAuthToken(account, VelrevikAccountManager.TOKEN_TYPE, user.token)
        manager.setUserData(account, VelrevikAccountManager.KEY_DISPLAY_NAME, user.displayName)
        manager.setUserData(account, VelrevikAccountManager.KEY_AVATAR_URL, user.avatarUrl)
        manager.setUserData(account, VelrevikAccountManager.KEY_SIGNED_IN_AT, at.toString())
    }

    /** The token the services app holds for [email] now (null once the app invalidated it). */
    fun tokenOf(email: String): String? =
        AccountManager.get(app).peekAuthToken(
            Account(email, VelrevikAccountManager.ACCOUNT_TYPE), VelrevikAccountManager.TOKEN_TYPE,
        )
}
