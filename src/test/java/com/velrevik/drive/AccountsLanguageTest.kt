package com.velrevik.drive

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.drive.data.DriveSession
import com.velrevik.drive.testing.DriveHarness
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
}
