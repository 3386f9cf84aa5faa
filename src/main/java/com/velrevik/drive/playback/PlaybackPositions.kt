package com.velrevik.drive.playback

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers how far into a file playback got so it can resume. Positions live in a small bounded
 * SharedPreferences store.
 *
 * Saving clears the entry once the position is near the end or barely past the start.
 */
object PlaybackPositions {
    private const val PREFS = "drive_playback_positions"
    private const val POS_PREFIX = "pos:"
    private const val STAMP_PREFIX = "at:"

    // Don't resume into the first/last bit of a file.
    private const val MIN_RESUME_MS = 10_000L
    private const val END_MARGIN_MS = 15_000L
    private const val MAX_ENTRIES = 300

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun save(context: Context, itemId: Long, positionMs: Long, durationMs: Long) {
        // Non-positive ids and unknown or zero durations are ignored, leaving any stored entry
        // untouched.
        if (itemId <= 0 || durationMs <= 0) return
        val p = prefs(context)
        // Only positions from 10 s to 15 s before the end are kept. For a 60,000 ms file that is
        // 10,000..45,000. Under 25 s, nothing is ever kept.
        if (positionMs < MIN_RESUME_MS || positionMs > durationMs - END_MARGIN_MS) {
            // Checking first avoids an edit when there is nothing to remove.
            if (p.contains(POS_PREFIX + itemId)) p.edit().remove(POS_PREFIX + itemId).remove(STAMP_PREFIX + itemId).apply()
            return
        }
        // The timestamp is what prune orders by. Position and timestamp are always written and
        // removed together.
        p.edit().putLong(POS_PREFIX + itemId, positionMs).putLong(STAMP_PREFIX + itemId, System.currentTimeMillis()).apply()
        prune(context)
    }

    /** Saved position in ms, or 0 when there is nothing useful to resume from. */
    fun load(context: Context, itemId: Long): Long =
        if (itemId <= 0) 0L else prefs(context).getLong(POS_PREFIX + itemId, 0L)

    fun clear(context: Context, itemId: Long) {
        prefs(context).edit().remove(POS_PREFIX + itemId).remove(STAMP_PREFIX + itemId).apply()
    }

    /** Keep the store bounded by forgetting the least-recently-saved entries. */
    private fun prune(context: Context) {
        val p = prefs(context)
        val stamps = p.all.keys.filter { it.startsWith(STAMP_PREFIX) }
        if (stamps.size <= MAX_ENTRIES) return
        // With 305 stamps, the 5 oldest are evicted. A stamp that can't be read counts as 0 and
        // goes first.
        val evict = stamps.sortedBy { p.getLong(it, 0L) }.take(stamps.size - MAX_ENTRIES)
        p.edit().apply {
            evict.forEach { remove(it); remove(POS_PREFIX + it.removePrefix(STAMP_PREFIX)) }
        }.apply()
    }
}
