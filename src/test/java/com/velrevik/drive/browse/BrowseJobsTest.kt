/*
 * Drives the signed-in browser end to end through the DriveHarness rule. Each test launches the
 * activity, taps by text or content description, and waits for text to appear or disappear. The
 * helpers wrap the patterns the tests repeat: tap clicks the node whose description is a string
 * resource, gone waits for a text to vanish, and top reads a node's upper edge so list order can
 * be compared. Item names refer to the seeded drive.
 */
package com.velrevik.drive.browse

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.drive.R
import com.velrevik.drive.testing.DriveHarness
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 2-5 (browse, drawer views, sort and grid, search) through MainActivity. */
@RunWith(AndroidJUnit4::class)
class BrowseJobsTest {

    @get:Rule val drive = DriveHarness()

    private fun tap(description: Int) {
        drive.compose.onNodeWithContentDescription(drive.string(description)).performClick()
        drive.idle()
    }

    /**
     * Waits instead of checking once, so a listing that is still being replaced has time to go.
     */
    private fun gone(text: String) = drive.waitUntil("no \"$text\"") { !drive.hasText(text) }

    /** Top edge of the node showing exactly [text]. */
    private fun top(text: String): Float =
        drive.compose.onAllNodes(hasText(text), useUnmergedTree = true)
            .fetchSemanticsNodes()[0].boundsInRoot.top

    /**
     * Opens two folder levels. It then checks that one back press leaves only Reports, and that
     * the root breadcrumb returns all the way to the root.
     */
    @Test fun browse_opensSubfolders_backLeavesOne_crumbJumpsToRoot() {
        drive.launchSignedIn()
        drive.click("Documents")
        drive.click("Reports")
        drive.waitForText("Quarterly report.pdf")

        drive.activity.onBackPressedDispatcher.onBackPressed()
        drive.waitForText("notes.txt")
        gone("Quarterly report.pdf")

        // The breadcrumb row scrolls; the drawer's "My Drive" row does not.
        drive.compose.onAllNodes(hasText(drive.string(R.string.nav_my_drive)) and hasClickAction() and hasAnyAncestor(hasScrollAction()))[0]
            .performClick()
        // Music sits only at the root and notes.txt only in Documents, so seeing one and losing
        // the other shows the jump reached the root.
        drive.waitForText("Music")
        gone("notes.txt")
    }

    @Test fun drawer_viewsShowTheirItems_pinsAndStorageCard() {
        drive.launchSignedIn()
        drive.waitForText("Music")
        // Each view choice is made from the drawer, so the helper taps the menu button first and
        // then checks for an item that only that view shows.
        fun open(view: Int, expect: String) {
            tap(R.string.action_open_menu)
            drive.click(drive.string(view))
            drive.waitForText(expect)
        }
        tap(R.string.action_open_menu)
        drive.waitForText(drive.string(R.string.nav_pinned_caps))
        // ada's 5 GiB quota and a few KB used.
        drive.waitUntil("storage figures") {
            // The regex accepts either a point or a comma as the decimal mark, so the check holds
            // under locales that write 5,0 GB.
            drive.compose.onAllNodes(SemanticsMatcher("storage line") { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("""\d+ KB / 5[.,]0 GB""").matches(it.text) } == true
            }, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        drive.click(drive.string(R.string.nav_starred))
        drive.waitForText("notes.txt")
        gone("Music")

        open(R.string.nav_recent, "plan.txt")
        open(R.string.nav_trash, "old draft.txt")
        open(R.string.nav_shared_with_me, "Bo's Inbox")
        drive.click("Bo's Projects")
        drive.waitForText("ideas.txt")
        drive.waitForText(drive.string(R.string.shared_by_view, "Bo Keller"))
    }

    @Test fun sortChoiceAndGridMode_surviveANewActivity() {
        drive.launchSignedIn()
        drive.waitForText("Music")
        // Before any change, the default order puts Documents above Music.
        assertTrue(top("Documents") < top("Music"))

        tap(R.string.action_sort)
        drive.click(drive.string(R.string.sort_largest))
        tap(R.string.sort_grid)

        // Closing the scenario and launching again gives a fresh activity, so the sort and grid
        // choices must come from outside it.
        drive.scenario!!.close()
        drive.launch()
        drive.waitForBrowser()
        drive.waitForText("Music")
        // Folders by total size: Music (two tones) outweighs Documents.
        drive.waitUntil("largest first") { top("Music") < top("Documents") }
        // The toggle now offers the list layout, which shows that grid mode came back after the
        // relaunch.
        drive.compose.onNodeWithContentDescription(drive.string(R.string.sort_list)).assertExists()
    }

    @Test fun search_showsOnlyMatches_closingRestoresTheFolder() {
        drive.launchSignedIn()
        drive.waitForText("Music")
        tap(R.string.action_search)
        // The query "report" matches the lowercase file name and also the folder "Reports", which
        // sits inside Documents rather than at the root. Meanwhile the root's Music drops out.
        drive.compose.onNode(hasSetTextAction()).performTextInput("report")
        drive.waitForText("Quarterly report.pdf")
        drive.waitForText("Reports")
        gone("Music")

        tap(R.string.action_close_search)
        drive.waitForText("Music")
        gone("Quarterly report.pdf")
    }
}
