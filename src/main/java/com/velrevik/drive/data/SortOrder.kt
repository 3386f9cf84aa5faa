package com.velrevik.drive.data

import androidx.annotation.StringRes
import com.velrevik.core.network.DriveItemDto
import com.velrevik.drive.R
import java.time.Instant

/**
 * How a listing is ordered. Folders always sort above files; [Newest]/[Oldest] use the item's
 * upload time (created_at).
 */
enum class SortOrder(@StringRes val labelRes: Int) {
    /**
     * The constant names are the stored preference keys, because fromKey matches on name. Renaming
     * one sends saved choices back to Name.
     */
    Name(R.string.sort_name),
    Newest(R.string.sort_newest),
    Oldest(R.string.sort_oldest),
    Largest(R.string.sort_largest),
    Smallest(R.string.sort_smallest);

    companion object {
        val DEFAULT = Name

        /** Parse the stored preference value, defaulting to [DEFAULT] for a missing/unknown key. */
        fun fromKey(key: String?): SortOrder = entries.firstOrNull { it.name == key } ?: DEFAULT
    }
}

// Upload time as epoch millis; items with an unparseable/missing timestamp sort as oldest.
private fun uploadedAt(item: DriveItemDto): Long =
    item.created_at?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrDefault(0L) } ?: 0L

// Folders carry total_size; files carry size. Treat a missing value as 0.
private fun sizeOf(item: DriveItemDto): Long = if (item.isFolder) (item.total_size ?: 0L) else item.size

/**
 * Sort a list per [order], always keeping folders above files and comparing case-insensitively by
 * name. Date/size orders fall back to name ascending to break ties deterministically.
 */
fun List<DriveItemDto>.sortedBy(order: SortOrder): List<DriveItemDto> {
    // Both names are lowercased, so "apple" sorts before "Banana" whatever the case.
    val byName = Comparator<DriveItemDto> { a, b -> a.name.lowercase().compareTo(b.name.lowercase()) }
    val primary: Comparator<DriveItemDto> = when (order) {
        SortOrder.Name -> byName
        // Items with the same timestamp or size fall back to name order, so the result does not
        // depend on input order.
        SortOrder.Newest -> compareByDescending<DriveItemDto> { uploadedAt(it) }.thenComparing(byName)
        SortOrder.Oldest -> compareBy<DriveItemDto> { uploadedAt(it) }.thenComparing(byName)
        SortOrder.Largest -> compareByDescending<DriveItemDto> { sizeOf(it) }.thenComparing(byName)
        SortOrder.Smallest -> compareBy<DriveItemDto> { sizeOf(it) }.thenComparing(byName)
    }
    // Folders above files; within each group apply the chosen order.
    val foldersFirst = compareByDescending<DriveItemDto> { it.isFolder }.thenComparing(primary)
    return sortedWith(foldersFirst)
}
