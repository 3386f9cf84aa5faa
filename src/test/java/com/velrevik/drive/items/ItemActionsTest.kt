/*
 * Exercises the item sheet, trash, create, the download chooser and sharing through the running
 * activity. It then checks the results on the harness's stub server, not only on screen. Small
 * helpers carry the common steps. item looks up a server item by name and fails if it is absent.
 * inDialog waits for a clickable text inside a dialog and takes its last match. typeInDialog
 * replaces the dialog's text. until polls a condition under a label. Some tests also call the
 * Drive API directly, as another user or before the screens open, to set up the state the screens
 * then show.
 */
package com.velrevik.drive.items

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.core.network.DriveApi
import com.velrevik.core.network.HttpClientFactory
import com.velrevik.core.network.sharedWithMe
import com.velrevik.drive.R
import com.velrevik.drive.data.DriveSession
import com.velrevik.drive.testing.DriveHarness
import com.velrevik.drive.transfers.DownloadService
import com.velrevik.drive.ui.BrowseViewModel
import com.velrevik.drive.ui.Working
import com.velrevik.drive.ui.restoreMany
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 6, 7, 8, 10 and 11: the item sheet, trash, create, the download chooser and sharing. */
// Tall enough for the whole root listing and a full item sheet. Narrow: under Robolectric a dialog
// holding a text field never settles on screens 400dp wide or more.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w320dp-h1600dp")
class ItemActionsTest {

    @get:Rule val drive = DriveHarness()

    /**
     * A getter, so it reads the first seeded user's email on each use. Server checks such as
     * isStarred and isPinned take it as the acting account.
     */
    private val ada get() = drive.users[0].email
    private fun s(id: Int, vararg args: Any) = drive.string(id, *args)
    /**
     * Throws when the name is missing. Checks that expect an item to be gone therefore call the
     * server's findItem directly.
     */
    private fun item(name: String) = drive.server.findItem(name)!!
    private fun until(what: String, check: () -> Boolean) = drive.waitUntil(what, condition = check)

    /** The node showing [text] inside the topmost dialog (an item sheet counts as one too). */
    private fun inDialog(text: String): SemanticsNodeInteraction {
        // Requiring a click action limits the match to nodes that can be tapped, and only those
        // inside a dialog.
        val matcher = hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())
        // Waits first, since the dialog may not be composed yet right after the tap. When several
        // nodes match, the last one in the tree is taken as the topmost dialog's.
        until("\"$text\" in a dialog") { drive.compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return drive.compose.onAllNodes(matcher).onLast()
    }

    private fun typeInDialog(text: String) {
        // onNode expects exactly one text field inside any dialog. The replacement clears whatever
        // the field held before.
        drive.compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(text)
        drive.idle()
    }

    private fun clickDescription(description: String) {
        // Takes the first node with the description, so a description shared by several nodes
        // doesn't fail the lookup.
        drive.compose.onAllNodes(hasContentDescription(description))[0].performClick()
        drive.idle()
    }

    private fun openDrawerView(label: Int) {
        clickDescription(s(R.string.action_open_menu))
        drive.click(s(label))
    }

    @Test fun itemSheet_customiseStarNotesRenameMoveTrashUndoPin() {
        drive.launchSignedIn()
        val photos = item("Photos")

        // Trash, then Undo from the snackbar (first, as notices queue one at a time).
        drive.longPress("Videos")
        drive.click(s(R.string.action_move_to_trash))
        until("trashed") { item("Videos").trashed }
        drive.click(s(R.string.action_undo))
        until("restored") { !item("Videos").trashed }

        // Customise: the folder's current icon and colour are shown chosen.
        drive.longPress("Photos")
        drive.click(s(R.string.action_customise_folder))
        // Photos starts with the star icon and the teal colour, and the sheet marks both as chosen
        // before anything is picked.
        drive.compose.onNode(hasContentDescription("star")).assertIsSelected()
        drive.compose.onNode(hasContentDescription(s(R.string.colour_teal))).assertIsSelected()
        clickDescription("music")
        clickDescription(s(R.string.colour_blue))
        drive.click(s(R.string.action_done))
        // photos was read from the server before the edit, and its fields are polled here.
        until("style") { photos.icon == "music" && photos.color == "blue" }

        drive.longPress("Photos")
        drive.click(s(R.string.action_add_starred))
        until("star") { drive.server.isStarred(ada, photos) }

        drive.longPress("Photos")
        drive.click(s(R.string.action_add_notes))
        // The typed text ends in a space, while the check below expects none, so the notes must be
        // saved trimmed.
        typeInDialog("Summer 2026 ")
        inDialog(s(R.string.action_save)).performClick()
        until("notes") { photos.notes == "Summer 2026" }

        drive.longPress("readme.txt")
        drive.click(s(R.string.action_rename))
        typeInDialog("guide.txt")
        // The dialog's confirm button has the same label as the sheet row that opened it, so the
        // click is kept to the dialog.
        inDialog(s(R.string.action_rename)).performClick()
        drive.waitForText("guide.txt")

        // Move, through the picker's own path: into Documents, then Reports.
        drive.longPress("guide.txt")
        drive.click(s(R.string.action_move))
        // Each tap moves the picker one folder down. Move here then moves the item into the folder
        // the picker shows, which is Reports.
        inDialog("Documents").performClick()
        inDialog("Reports").performClick()
        inDialog("Move here").performClick()
        until("moved") { item("guide.txt").parentId == item("Reports").id }

        // Pin inside Documents; back at the root only the drawer lists it.
        drive.click("Documents")
        drive.longPress("notes.txt")
        drive.click(s(R.string.action_pin))
        until("pinned") { drive.server.isPinned(ada, item("notes.txt")) }
        drive.activity.onBackPressedDispatcher.onBackPressed()
        drive.waitForText("Photos")
        drive.waitForText("notes.txt")
    }

    @Test fun itemSheet_rowsFollowTheRole() {
        val bo = drive.users[1]
        runBlocking {
            // Bo creates a folder inside his Bo's Inbox with his own token, so ada, signed in
            // below, finds it in a folder shared with her.
            DriveApi(HttpClientFactory.create("https://drive.example/api") { bo.token }).createFolder("Mail", item("Bo's Inbox").id)
        }
        drive.launchSignedIn()
        openDrawerView(R.string.nav_shared_with_me)

        // An editor may move an item to the trash, and Undo brings it back.
        drive.click("Bo's Inbox")
        drive.longPress("Mail")
        drive.click(s(R.string.action_move_to_trash))
        until("trashed") { item("Mail").trashed }
        drive.click(s(R.string.action_undo))
        until("restored") { !item("Mail").trashed }

        drive.activity.onBackPressedDispatcher.onBackPressed()
        drive.click("Bo's Projects")
        drive.waitForText(s(R.string.shared_by_view, "Bo Keller"))
        drive.longPress("ideas.txt")
        drive.waitForText(s(R.string.action_download))
        // In Bo's Projects the sheet offers download, and none of these four rows may appear.
        for (hidden in listOf(R.string.action_rename, R.string.action_move, R.string.action_move_to_trash, R.string.action_share)) {
            assertFalse(drive.hasText(s(hidden)))
        }
    }

    @Test fun trash_restoreDeleteForeverInvertSelectionAndEmpty() {
        drive.launchSignedIn()
        // Three items are trashed through the API before the trash view opens. old draft.txt is
        // then joined by readme.txt, Videos and Team.
        runBlocking { listOf("readme.txt", "Videos", "Team").forEach { DriveSession.api.delete(item(it).id) } }
        // The id is read now, because the item is gone after the permanent delete and item would
        // then throw.
        val draft = item("old draft.txt").id
        openDrawerView(R.string.nav_trash)

        // Team leads the listing; once it is restored, taps and long-presses act on the items now
        // at those places.
        drive.click("Team")
        drive.click(s(R.string.action_restore))
        until("restored one") { !item("Team").trashed }

        drive.click("old draft.txt")
        drive.click(s(R.string.action_delete_forever))
        // Delete forever asks for confirmation, and this tap gives it.
        drive.click(s(R.string.action_delete))
        until("deleted one") { drive.server.item(draft) == null }
        assertTrue(item("Videos").trashed)

        // Long-press selects Videos; invert selects the other one; restore that.
        drive.longPress("Videos")
        clickDescription(s(R.string.action_selection_options))
        // Trash now holds only Videos and readme.txt, so inverting a selection of Videos selects
        // readme.txt alone.
        drive.click(s(R.string.action_invert_selection))
        drive.click(s(R.string.action_restore))
        until("restored selection") { !item("readme.txt").trashed }
        assertTrue(item("Videos").trashed)

        // Emptying also asks for confirmation. Afterwards, Videos is looked up with findItem,
        // since item would throw once it is gone.
        drive.click(s(R.string.action_empty_trash))
        drive.click(s(R.string.action_delete))
        until("emptied") { drive.server.findItem("Videos") == null }
    }

    @Test fun restoreMany_showsProgressOnlyAboveThreeItems() {
        drive.launchSignedIn()
        val model = BrowseViewModel()
        // Three items restore without setting a working state.
        model.restoreMany(listOf(1, 2, 3))
        assertNull(model.state.value.working)
        model.restoreMany(listOf(1, 2, 3, 4))
        // Four items set working to the restoring plural with a count of 4, so progress first
        // shows at four items.
        assertEquals(Working(R.plurals.progress_restoring, 4), model.state.value.working)
    }

    @Test fun create_newFolderAppears_blankNameIsNotSent() {
        drive.launchSignedIn()
        drive.waitForText("Photos")
        clickDescription("Create")
        drive.click(s(R.string.action_new_folder))
        // A name of spaces only counts as blank, so Create stays disabled.
        typeInDialog("   ")
        inDialog(s(R.string.action_create)).assertIsNotEnabled()
        typeInDialog("Invoices")
        inDialog(s(R.string.action_create)).performClick()
        drive.waitForText("Invoices")
        // A null parent id means the folder was made at the root, where the listing was open.
        assertNull(item("Invoices").parentId)
    }

    @Test fun chooser_inAppDownloadEnqueuesJob_folderAsZip() {
        drive.launchSignedIn()
        fun download(name: String): String {
            drive.longPress(name)
            drive.click(s(R.string.action_download))
            drive.waitForText(s(R.string.action_download_with))
            inDialog(s(R.string.app_name)).performClick()
            // Drains every service start recorded so far and keeps the newest DownloadService one.
            // last throws if none was started.
            val job = generateSequence { shadowOf(drive.app).nextStartedService }
                .last { it.component?.className == DownloadService::class.java.name }
            assertTrue(job.getStringExtra("url")!!.startsWith(drive.server.baseUrl))
            return job.getStringExtra("name")!!
        }
        assertEquals("readme.txt", download("readme.txt"))
        // A file keeps its name, while a folder comes as a zip named after it.
        assertEquals("Photos.zip", download("Photos"))
    }

    @Test fun sharing_inviteEditorChangeRoleRemoveAndLinkOnOff() {
        drive.launchSignedIn()
        val bo = drive.users[1]
        val music = item("Music")
        drive.longPress("Music")
        drive.click(s(R.string.action_share))
        drive.waitForText(s(R.string.share_only_you))

        // A failed invite's error goes once a later change succeeds.
        drive.compose.onNode(hasSetTextAction()).performTextReplacement("nobody@velrevik.test")
        drive.click(s(R.string.action_add_person))
        // The invite to an unknown address fails, and the sheet names that address in its error.
        drive.waitForText(s(R.string.share_failed_with, "nobody@velrevik.test"))
        drive.compose.onNode(hasSetTextAction()).performTextReplacement(bo.email)
        drive.click(s(R.string.share_viewer))
        // The role choice opens a menu, and its Editor entry is the last node with that text.
        drive.compose.onAllNodesWithText(s(R.string.share_editor)).onLast().performClick()
        drive.click(s(R.string.action_add_person))
        // The server stores the editor role as "edit".
        until("invited") { drive.server.permissionsOf(music).singleOrNull()?.role == "edit" }
        // Two Editor texts mean the new person's role button plus the invite row's, which stays on
        // Editor.
        until("person listed") { drive.compose.onAllNodesWithText(s(R.string.share_editor)).fetchSemanticsNodes().size == 2 }
        assertFalse(drive.hasText(s(R.string.share_failed_with, "nobody@velrevik.test")))
        // Bo's own shared-with-me list, read with his token, now includes Music.
        val shelf = runBlocking { sharedWithMe(DriveApi(HttpClientFactory.create("https://drive.example/api") { bo.token })) }
        assertTrue(shelf.any { it.id == music.id })

        // The person's role button comes before the invite row's.
        drive.click(s(R.string.share_editor))
        drive.compose.onAllNodesWithText(s(R.string.share_viewer)).onLast().performClick()
        until("role view") { drive.server.permissionsOf(music).single().role == "view" }
        // Removing the only person empties the permission list, and the sheet returns to its
        // only-you text.
        clickDescription(s(R.string.action_remove))
        until("removed") { drive.server.permissionsOf(music).isEmpty() }
        drive.waitForText(s(R.string.share_only_you))

        // The sheet has a single toggle, and it switches the public link. The link shown is built
        // from the item's shareId.
        drive.compose.onNode(isToggleable()).performClick()
        until("link on") { music.isPublic }
        drive.waitForText("https://share.example/s/${music.shareId}")
        drive.compose.onNode(isToggleable()).performClick()
        until("link off") { !music.isPublic }
        drive.waitForText(s(R.string.share_link_off))
    }

    @Test fun shareSheet_loadFailureShowsError() {
        drive.launchSignedIn()
        // The next request to Music's permissions path gets a 500, so the sheet's first load fails
        // and shows its error.
        drive.server.failNext("/api/items/${item("Music").id}/permissions", 500)
        drive.longPress("Music")
        drive.click(s(R.string.action_share))
        drive.waitForText(s(R.string.err_load_sharing))
    }
}
