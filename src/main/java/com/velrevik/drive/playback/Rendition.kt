package com.velrevik.drive.playback

/** One selectable stream of a file: its display [label] and playable [url]. */
data class Rendition(val label: String, val url: String)
