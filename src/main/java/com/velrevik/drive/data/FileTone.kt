package com.velrevik.drive.data

/** Which icon + tone a file's name maps to. */
enum class FileTone { IMAGE, VIDEO, AUDIO, PDF, ARCHIVE, SHEET, DOC, CODE, FILE }
