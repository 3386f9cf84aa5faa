package com.velrevik.drive.ui

import android.content.Context
import com.velrevik.drive.data.ViewPrefs

/** Remembers the grid's column count across restarts. */
fun persistColumns(context: Context, columns: Int) = ViewPrefs.setColumns(context, columns)
