package com.velrevik.drive.ui

/** Launchers for the upload sources. */
class UploadPickers(
    val files: () -> Unit,
    val folder: () -> Unit,
)
