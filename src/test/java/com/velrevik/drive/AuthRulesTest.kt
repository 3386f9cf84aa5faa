package com.velrevik.drive

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.core.auth.SessionRenewal
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.drive.testing.DriveHarness
import com.velrevik.stubs.ServicesAppStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the sign-in gate rests on, in core.auth over the services stand-in and the Drive stub. */
@RunWith(AndroidJUnit4::class)
class AuthRulesTest {

    @get:Rule val drive = DriveHarness()

    private val accounts by lazy { VelrevikAccountManager(drive.app) }

    @Test fun lastSignIn_isTheNewestStampNotTheLastAdded() {
        ServicesAppStandIn.install()
        assertNull(accounts.lastSignIn())
        val (ada, bo) = drive.users
        ServicesAppStandIn.signIn(ada, at = 3_000)
        ServicesAppStandIn.signIn(bo, at = 2_000)
        assertEquals(ada.email to 3_000L, accounts.lastSignIn())
        ServicesAppStandIn.signIn(bo, at = 4_000)
        assertEquals(bo.email to 4_000L, accounts.lastSignIn())
    }

    @Test fun ensureFresh_keepsAnAcceptedToken_andRenewsARefusedOneOnce() = runBlocking {
        val ada = drive.users[0]
        drive.installServices(listOf(ada))
        val account = accounts.accountByEmail(ada.email)!!

        assertEquals(ada.token, SessionRenewal.ensureFresh(accounts, account, ada.token))
        assertEquals(ada.token, ServicesAppStandIn.tokenOf(ada.email))

        // A refused token gives way to the one the services app holds now.
        assertEquals(ada.token, SessionRenewal.ensureFresh(accounts, account, "tok-expired"))

        // When the renewed token is refused as well, there is no second round: it is handed back.
        val held = ada.token
        drive.server.rotateToken(ada.email)
        assertEquals(held, SessionRenewal.ensureFresh(accounts, account, "tok-expired"))
    }
}
