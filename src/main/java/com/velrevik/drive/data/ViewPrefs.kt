/*
 * Keeps the browse screen's list-or-grid flag, grid column count and sort order in one private
 * SharedPreferences file. Each getter reads the stored value on every call, and each setter writes
 * it with apply(). Column counts are clamped on write and checked again on read.
 */
package com.velrevik.drive.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Presentation preferences that survive restarts: list-vs-grid, grid column count and the
 * last-used sort order.
 */
object ViewPrefs {
    private const val PREFS = "velrevik-drive"
    private const val KEY_GRID = "browse_grid"
    private const val KEY_COLUMNS = "browse_columns"
    private const val KEY_SORT = "browse_sort"

    const val MIN_COLUMNS = 2
    const val MAX_COLUMNS = 8

    fun isGrid(context: Context): Boolean = prefs(context).getBoolean(KEY_GRID, false)

    fun setGrid(context: Context, grid: Boolean) {
        prefs(context).edit().putBoolean(KEY_GRID, grid).apply()
    }

    /** Grid column count, or [fallback] when no valid count has been saved. */
    fun columns(context: Context, fallback: Int): Int {
        val saved = prefs(context).getInt(KEY_COLUMNS, 0)
        // A missing or too-small value falls back: saved 0 or 1 returns fallback, while 12 returns
        // 8.
        return saved.takeIf { it >= MIN_COLUMNS }?.coerceAtMost(MAX_COLUMNS) ?: fallback
    }

    fun setColumns(context: Context, columns: Int) {
        // Out-of-range input is clamped before saving, so setColumns(1) stores 2.
        prefs(context).edit().putInt(KEY_COLUMNS, columns.coerceIn(MIN_COLUMNS, MAX_COLUMNS)).apply()
    }

    fun sort(context: Context): SortOrder =
        SortOrder.fromKey(prefs(context).getString(KEY_SORT, null))

    fun setSort(context: Context, order: SortOrder) {
        // Stores the enum constant's name, which sort() hands to SortOrder.fromKey.
        prefs(context).edit().putString(KEY_SORT, order.name).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
