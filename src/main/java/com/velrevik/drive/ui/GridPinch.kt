package com.velrevik.drive.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Sets the grid column count from two-finger pinch gestures: a clearly "closing"
 * span adds a column, "opening" removes one, clamped to [min]..[max].
 * Events are read in the [PointerEventPass.Initial] pass and consumed whenever a
 * zoom step was measured.
 */
fun Modifier.pinchToResize(
    min: Int,
    max: Int,
    columns: Int,
    onChange: (Int) -> Unit,
): Modifier = pointerInput(min, max, columns) {
    // Local copy of the count; the pointerInput keys include columns, so a new value from the
    // caller restarts this block and resets it.
    var current = columns
    awaitPointerEventScope {
        while (true) {
            // Factors multiply across the events of one gesture. For example, 1.1 three times
            // gives 1.331, which passes 1.3 and removes one column.
            var zoom = 1f
            do {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.changes.size >= 2) {
                    if (event.changes.any { it.pressed }) {
                        val stepZoom = event.calculateZoomOrNull()
                        if (stepZoom != null && stepZoom > 0f) {
                            zoom *= stepZoom
                            if (zoom > 1.3f) { // fingers spread → fewer columns
                                current = (current - 1).coerceIn(min, max)
                                onChange(current)
                                // Resetting after a step means each further 30% of spread takes
                                // one more step, not one per event.
                                zoom = 1f
                            } else if (zoom < 0.77f) { // fingers converge → more columns
                                current = (current + 1).coerceIn(min, max)
                                onChange(current)
                                zoom = 1f
                            }
                            // Consumed for every measured factor, not only on steps.
                            event.changes.forEach { it.consume() }
                        }
                    }
                } else {
                    // Fewer than two pointers drops any partial zoom.
                    zoom = 1f
                }
            } while (event.changes.any { it.pressed })
        }
    }
}

/** Pinch factor = current spread vs. the earlier one (> 1 = fingers spreading). */
private fun PointerEvent.calculateZoomOrNull(): Float? {
    // Mean distance of the points from their centroid.
    fun spread(points: List<Offset>): Float {
        val cx = points.map { it.x }.average().toFloat()
        val cy = points.map { it.y }.average().toFloat()
        return points.map { kotlin.math.hypot(it.x - cx, it.y - cy) }
            .average().toFloat()
    }

    // Only pointers pressed in both frames count, so a finger landing or lifting cannot jump the
    // spread.
    val active = changes.filter { it.pressed && it.previousPressed }
    if (active.size < 2) return null
    val now = spread(active.map { it.position })
    val before = spread(active.map { it.previousPosition })
    return if (before <= 0f) null else now / before
}
