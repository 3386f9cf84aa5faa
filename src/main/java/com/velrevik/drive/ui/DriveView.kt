/*
 * Defines the closed set of drive views as singleton objects, each supplying a string resource for
 * its title and a browsable flag.
 */
package com.velrevik.drive.ui

import com.velrevik.drive.R

sealed interface DriveView {
    val titleRes: Int
    /**
     * Defaults to false; of the five views only MyDrive and SharedWithMe override it to true.
     */
    val browsable: Boolean get() = false

    data object MyDrive : DriveView {
        override val titleRes = R.string.nav_my_drive
        override val browsable = true
    }

    data object Recents : DriveView {
        override val titleRes = R.string.nav_recent
    }

    data object Starred : DriveView {
        override val titleRes = R.string.nav_starred
    }

    data object Trash : DriveView {
        override val titleRes = R.string.nav_trash
    }

    data object SharedWithMe : DriveView {
        override val titleRes = R.string.nav_shared_with_me
        override val browsable = true
    }
}
