package com.velrevik.drive.playback

import android.content.Context
import com.velrevik.core.network.DriveItemDto
import com.velrevik.drive.R

/**
 * Without a context, the Auto and Original labels are empty and the height cap is 1080.
 */
fun resolveQualities(
    item: DriveItemDto,
    context: Context? = null,
): ResolvedQualities {
    // A variant with no codec counts as h264, and for a repeated height the first variant is kept.
    val list = mutableListOf<Rendition>()

    // All READY h264 previews, one per height, ranked HIGHEST → LOWEST and
    // labelled from their height.
    if (item.preview_status == "ready") {
        (item.preview_variants ?: emptyList())
            .filter { (it.codec ?: "h264") == "h264" }
            .distinctBy { it.height }
            .sortedByDescending { it.height }
            .forEach { v ->
                item.fileUrl(v.key)?.let { url ->
                    list += Rendition(qualityLabel(v.height), url)
                }
            }

        // No usable variants: fall back to the single preview file, labelled Auto.
        if (list.isEmpty()) {
            item.fileUrl(item.preview_key)?.let { url ->
                list += Rendition(context?.getString(R.string.quality_auto) ?: "", url)
            }
        }
    }

    // Original — always last.
    item.fileUrl(item.storage_key)?.let { url ->
        list += Rendition(context?.getString(R.string.quality_original) ?: "", url)
    }

    // De-dup by URL, then GUARANTEE a non-empty list — if nothing resolved at
    // all, surface an original entry with an empty URL.
    val distinct = list.distinctBy { it.url }
        .ifEmpty { listOf(Rendition(context?.getString(R.string.quality_original) ?: "", "")) }

    // Default = the highest stream (the trailing entry excluded) whose height fits
    // the network's starting cap; else the lowest of those streams.
    val cap = if (context != null) NetworkQuality.startingHeightCap(context) else 1080
    // E.g. 1080p, 720p, Original with cap 720 gives index 1; with cap 480 none fit, which also
    // gives index 1, the lowest stream.
    val candidates = distinct.dropLast(1)
    // Labels without leading digits (Auto, Original or empty) never fit.
    val fit = candidates.indexOfFirst { r -> heightOf(r.label)?.let { it <= cap } == true }
    val defaultIndex = when {
        fit >= 0 -> fit
        candidates.isNotEmpty() -> candidates.lastIndex
        else -> 0
    }
    return ResolvedQualities(distinct, defaultIndex)
}

/**
 * Heights round down to a bucket, so 1600 becomes "1440p (2K)" and heightOf later reads 1440.
 */
private fun qualityLabel(height: Int): String = when {
    height >= 2160 -> "2160p (4K)"
    height >= 1440 -> "1440p (2K)"
    else -> "${height}p"
}

/** Leading integer of a rendition label ("2160p (4K)" → 2160), or null if it has none. */
private fun heightOf(label: String): Int? = label.takeWhile { it.isDigit() }.toIntOrNull()
