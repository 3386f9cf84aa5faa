package com.velrevik.drive.playback

/**
 * defaultIndex never points at the trailing entry unless it is the only one.
 */
data class ResolvedQualities(
    /** Preview streams ordered highest → lowest, ending with the original. Never empty. */
    val renditions: List<Rendition>,
    /** The rendition to start with. */
    val defaultIndex: Int,
)
