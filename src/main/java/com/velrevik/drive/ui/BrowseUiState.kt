package com.velrevik.drive.ui

import com.velrevik.core.network.DriveAccess
import com.velrevik.core.network.DriveItemDto
import com.velrevik.core.network.DriveStorage
import com.velrevik.drive.R
import com.velrevik.drive.data.SortOrder

/** Immutable snapshot the UI renders. */
data class BrowseUiState(
    val view: DriveView = DriveView.MyDrive,
    val path: List<Crumb> = listOf(Crumb(null, titleRes = R.string.nav_my_drive)),
    val items: List<DriveItemDto> = emptyList(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String? = null,
    val storage: DriveStorage? = null,
    val searchActive: Boolean = false,
    val searchQuery: String = "",
    /** Pinned items. */
    val pins: List<DriveItemDto> = emptyList(),
    val sort: SortOrder = SortOrder.DEFAULT,
    val working: Working? = null,
    /** Mutation rights for the loaded space (own or a shared folder). */
    val access: DriveAccess = DriveAccess.OWN,
    val language: String? = null,
) {
    /**
     * Throws on an empty path, so path must always keep at least the root crumb.
     */
    val current: Crumb
        get() = path.last()

    /** Titles a browsable view by its current folder, otherwise by the view's own title. */
    val title: Crumb
        get() =
            if (view.browsable && current.id != null) {
                // A folder crumb keeps the folder's id and name but drops any titleRes.
                Crumb(id = current.id, name = current.name)
            } else {
                // Falls back here at the root (null id) or in a non-browsable view.
                Crumb(id = null, titleRes = view.titleRes)
            }

    val canEdit: Boolean
        get() = access.canEdit

    /**
     * Guest means the loaded space is shared rather than owned.
     */
    val isGuest: Boolean
        get() = access.isShared

    /** True on the top-level Shared-with-me shelf. */
    val atShelfRoot: Boolean
        get() = view is DriveView.SharedWithMe && current.id == null
}
