package com.velrevik.drive

import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.core.auth.VelrevikServices
import com.velrevik.drive.data.DriveSession
import com.velrevik.drive.testing.DriveHarness
import com.velrevik.stubs.ServicesAppStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 1: the sign-in gate through MainActivity. */
@RunWith(AndroidJUnit4::class)
class SignInGateTest {

    @get:Rule val drive = DriveHarness()

    /** Pauses and resumes the activity, as coming back from the services app does. */
    private fun comeBack() {
        drive.scenario!!.moveToState(Lifecycle.State.STARTED)
        drive.scenario!!.moveToState(Lifecycle.State.RESUMED)
        drive.idle()
    }

    private fun signInLaunched(): Boolean =
        generateSequence { shadowOf(drive.app).nextStartedActivity }
            .any { it.action == VelrevikServices.ACTION_SIGN_IN && it.`package` == VelrevikServices.PACKAGE }

    @Test fun missingServices_showsNeedsServices_thenRecheckAfterInstallOpensBrowser() {
        drive.launch()
        drive.waitForText(drive.string(R.string.gate_needs_services, "Quillon Hub"))

        drive.installServices()
        drive.click(drive.string(R.string.gate_installed))
        drive.waitForBrowser(drive.users[0].email)
        drive.waitForText("Documents")
    }

    @Test fun noAccount_launchesSignIn_andNewerSignInOnResumeOpensThatAccount() {
        drive.installServices(signedIn = emptyList())
        drive.launch()
        drive.waitUntil("sign-in launched") { signInLaunched() }

        // Resuming before the services app recorded anything (the user backed out) shows the sign-in screen.
        comeBack()
        assertNull(DriveSession.accountEmail)
        drive.waitForText(drive.string(R.string.action_sign_in_velrevik))

        val bo = drive.users[1]
        ServicesAppStandIn.signIn(bo)
        comeBack()
        drive.waitForBrowser(bo.email)
        assertEquals(bo.token, DriveSession.currentToken())
    }

    @Test fun unauthorized_invalidatesToken_andGateAcquiresAgain() {
        val ada = drive.users[0]
        drive.launchSignedIn(ada)
        drive.waitForText("Documents")
        val fresh = drive.server.rotateToken(ada.email)

        // The next listing is refused: the token is dropped and the gate finds none to take.
        drive.click("Documents")
        drive.waitForText(drive.string(R.string.action_sign_in_velrevik))
        assertNull(ServicesAppStandIn.tokenOf(ada.email))
        assertNull(DriveSession.currentToken())

        // Signing in again in the services app brings the browser back on the new token, and the
        // refused listing loads by itself.
        drive.click(drive.string(R.string.action_sign_in))
        ServicesAppStandIn.signIn(ada, at = System.currentTimeMillis())
        comeBack()
        drive.waitForBrowser(ada.email)
        assertEquals(fresh, DriveSession.currentToken())
        drive.waitForText("Reports")
    }

    @Test fun unauthorized_withRenewedTokenAtHand_listsTheFolderWithNoRetry() {
        val ada = drive.users[0]
        drive.launchSignedIn(ada)
        drive.waitForText("Documents")
        val fresh = drive.server.rotateToken(ada.email)
        ServicesAppStandIn.signIn(ada)

        // The refused listing's new session comes back before any frame, so the gate's Loading
        // never shows and the browser only recomposes.
        drive.clickWithNoFrameUntil("Documents", "session on the fresh token") { DriveSession.currentToken() == fresh }
        drive.waitForText("Reports")
    }
}
