package com.velrevik.drive

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.drive.data.DriveSession
import com.velrevik.drive.testing.DriveHarness
import com.velrevik.stubs.SeedUser
import com.velrevik.drive.ui.BrowseViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 16 (accounts) and 17 (language) through MainActivity. */
@RunWith(AndroidJUnit4::class)
class AccountsLanguageTest {

    @get:Rule val drive = DriveHarness()

    @Test fun accountsDialog_listsBothAccounts_andTappingTheOtherSwitches() {
        val (ada, bo) = drive.users
        drive.launchSignedIn(ada)
        // The top bar shows the signed-in account's picture.
        drive.waitUntil("avatar") {
            drive.compose.onAllNodesWithContentDescription(ada.email, useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }

        drive.compose.onNodeWithContentDescription(drive.string(R.string.accounts_title)).performClick()
        drive.waitForText(ada.displayName)
        drive.waitForText(bo.email)
        drive.click(bo.displayName)

        drive.waitForBrowser(bo.email)
        drive.waitForText("Bo's Projects")
        assertEquals(bo.token, DriveSession.currentToken())
    }

    @Test fun accountLanguage_reachesAppLocaleAndState() {
        val bo = drive.users[1]
        drive.launchSignedIn(bo)
        drive.waitUntil("German configuration") {
            drive.activity.resources.configuration.locales[0].language == "de"
        }
        drive.waitForBrowser(bo.email)
        drive.waitUntil("language in the browser's state") {
            ViewModelProvider(drive.activity)[bo.email, BrowseViewModel::class.java].state.value.language == "de"
        }
    }

    /**
     * The new session comes up with no frame between the gate's Loading and Ready (the clock is
     * held from the tap until then), so the browser only recomposes for the new account.
     */
    @Test fun switchWithNoLoadingFrame_appliesTheLanguage_andShowsTheNewAccountsSnackbars() {
        val (ada, bo) = drive.users
        drive.launchSignedIn(ada)
        fun switchTo(user: SeedUser) {
            drive.compose.onNodeWithContentDescription(drive.string(R.string.accounts_title)).performClick()
            drive.waitForText(user.email)
            drive.clickWithNoFrameUntil(user.displayName, "session of ${user.email}") { DriveSession.currentToken() == user.token }
        }
        fun act(item: String, action: Int, notice: Int) {
            drive.longPress(item)
            drive.click(drive.string(action))
            drive.waitForText(drive.string(notice))
        }

        // To German: the language recreates the activity, then bo's star shows its snackbar.
        switchTo(bo)
        drive.waitUntil("German configuration") { drive.activity.resources.configuration.locales[0].language == "de" }
        act("todo.txt", R.string.action_add_starred, R.string.toast_star_updated)

        // Back to ada, now also German, so nothing recreates: her pin still shows its snackbar.
        drive.server.setLanguage(ada.email, "de")
        switchTo(ada)
        act("Music", R.string.action_pin, R.string.notice_pinned)
    }
}
