package com.velrevik.drive.ui

import androidx.annotation.StringRes

/**
 * A breadcrumb entry: a folder/file name, or a localized
 * special root ([titleRes]).
 */
data class Crumb(val id: Long?, val name: String = "", @StringRes val titleRes: Int? = null)
