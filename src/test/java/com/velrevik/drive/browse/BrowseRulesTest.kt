/*
 * Checks two rules without any UI. The first is how sortedBy orders a listing for each SortOrder.
 * The second is how BrowseViewModel's path reacts to back and jumpTo at and past its ends. The
 * file and folder builders make DriveItemDto values carrying only the size, date and folder fields
 * these rules read.
 */
package com.velrevik.drive.browse

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.core.network.DriveItemDto
import com.velrevik.drive.data.DriveSession
import com.velrevik.drive.data.SortOrder
import com.velrevik.drive.data.sortedBy
import com.velrevik.drive.testing.DriveHarness
import com.velrevik.drive.ui.BrowseViewModel
import com.velrevik.drive.ui.DriveView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The ordering and breadcrumb rules jobs 2 and 4 rest on. */
@RunWith(AndroidJUnit4::class)
class BrowseRulesTest {

    @get:Rule val drive = DriveHarness()

    private fun file(id: Long, name: String, size: Long, at: String? = null) =
        DriveItemDto(id, name, size = size, created_at = at)

    private fun folder(id: Long, name: String, total: Long) = DriveItemDto(id, name, is_folder = true, total_size = total)

    @Test fun sortedBy_keepsFoldersFirst_andBreaksTiesByName() {
        // Sizes and dates are chosen so every order differs. big.bin is the largest, undated is
        // the smallest and has no date, A.txt and b.txt tie on both size and date, and the two
        // folders tie on total size.
        val items = listOf(
            file(1, "b.txt", 10, "2026-01-02T00:00:00Z"), file(2, "A.txt", 10, "2026-01-02T00:00:00Z"),
            file(3, "big.bin", 99, "2026-01-01T00:00:00Z"), file(4, "undated", 1),
            folder(5, "zeta", 5), folder(6, "Alpha", 5),
        )
        fun names(order: SortOrder) = items.sortedBy(order).map { it.name }
        // In every order below, the folders stay first and tied pairs fall back to name order,
        // which is why A.txt always comes before b.txt.
        assertEquals(listOf("Alpha", "zeta", "A.txt", "b.txt", "big.bin", "undated"), names(SortOrder.Name))
        assertEquals(listOf("Alpha", "zeta", "big.bin", "A.txt", "b.txt", "undated"), names(SortOrder.Largest))
        assertEquals(listOf("Alpha", "zeta", "undated", "A.txt", "b.txt", "big.bin"), names(SortOrder.Smallest))
        // A missing date sorts as the oldest.
        assertEquals(listOf("Alpha", "zeta", "A.txt", "b.txt", "big.bin", "undated"), names(SortOrder.Newest))
        assertEquals(listOf("Alpha", "zeta", "undated", "big.bin", "A.txt", "b.txt"), names(SortOrder.Oldest))
    }

    @Test fun jumpToAndBack_stopAtTheRoot() {
        val ada = drive.users[0]
        // The session is started directly, with no activity launched, so the model is exercised on
        // its own.
        DriveSession.start(ada.email, ada.token, drive.app)
        val model = BrowseViewModel()
        val root = model.state.value.path
        // At the root there is nothing to pop, and jumpTo(0) leaves the path as it is.
        assertFalse(model.back())
        model.jumpTo(0)
        assertEquals(root, model.state.value.path)

        model.open(folder(10, "One", 0))
        model.open(folder(11, "Two", 0))
        assertTrue(model.back())
        // The root entry has a null id, so after one pop the path is the root plus folder 10.
        assertEquals(listOf(null, 10L), model.state.value.path.map { it.id })
        // Index 5 is past the end of a two-entry path, and the path is left unchanged.
        model.jumpTo(5)
        assertEquals(2, model.state.value.path.size)
        model.jumpTo(0)
        assertEquals(root, model.state.value.path)
        assertFalse(model.back())

        // A view that can't be browsed has nothing to pop.
        model.select(DriveView.Starred)
        assertFalse(model.back())
    }
}
