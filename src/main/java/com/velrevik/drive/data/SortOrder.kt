package com.velrevik.drive.data

import androidx.annotation.StringRes
import com.velrevik.drive.R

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
