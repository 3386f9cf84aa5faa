package com.velrevik.drive.data

/** @property iconRes the file-type icon; @property tone the icon colour key (see [toneColors]). */
data class FileTypeMeta(val tone: FileTone, val iconRes: Int)
