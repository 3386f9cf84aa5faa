package com.velrevik.drive.ui

import androidx.annotation.StringRes

/**
 * A breadcrumb entry: a folder/file name, or a localized
 * special root ([nameRes]).
 */
data class Crumb(val id: Long?, val name: String = "", @StringRes val nameRes: Int? = null)
