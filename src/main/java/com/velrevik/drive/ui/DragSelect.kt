package com.velrevik.drive.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One fluid touch gesture:
 *
 *  - **Tap** an item → [onTapIndex].
 *  - **Long-press an item, then drag through others** → [onChange] with every index crossed in a
 *    contiguous range from the anchor, merged into [current].
 *  - Dragging near the top/bottom edge auto-scrolls ([autoScroll] with a signed delta).
 *
 * [indexAt] maps a content-position to an item index (or null); [itemIds] resolves an index to
 * its item id; [current] snapshots the already-selected ids (captured once per gesture).
 * Use [listTrashGestures] / [gridTrashGestures] from composables.
 */
private fun Modifier.trashGestures(
    key: Any,
    indexAt: (Offset) -> Int?,
    itemIds: () -> List<Long>,
    current: () -> Set<Long>,
    onChange: (Set<Long>) -> Unit,
    onTapIndex: (Int) -> Unit,
    autoScroll: (Float) -> Unit,
    haptics: HapticFeedback,
): Modifier = pointerInput(key) {
    awaitEachGesture {
        val down = awaitFirstDown()
        val longPress = awaitLongPressOrCancellation(down.id)
        if (longPress == null) {
            // Held < long-press: on an unconsumed lift, treat it as a tap on the pressed item.
            val upChange = currentEvent.changes.firstOrNull { it.id == down.id }
            // A null long-press also covers cancellation, so only an unconsumed lift of the same
            // pointer counts as a tap.
            if (upChange != null && upChange.changedToUp() && !upChange.isConsumed) {
                upChange.consume()
                indexAt(down.position)?.let(onTapIndex)
            }
            return@awaitEachGesture
        }
        // With no item under the press the gesture ends without touching the selection.
        val anchor = indexAt(longPress.position) ?: return@awaitEachGesture
        // Every update recomputes from this snapshot, so dragging back toward the anchor drops
        // items crossed earlier but keeps anything selected before the gesture.
        val base = current() // selection as of gesture start
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        // Selects the anchor item at once, before any movement.
        applyRange(itemIds, onChange, anchor, anchor, base)

        drag(longPress.id) { change ->
            val h = size.height.toFloat()
            when {
                // Scrolls while the finger is in the outer 6% of the height (above 940 when the
                // height is 1000). The speed follows the pointer-event rate, 32 px per event.
                change.position.y > h * 0.94f -> autoScroll(32f)
                change.position.y < h * 0.06f -> autoScroll(-32f)
            }
            indexAt(change.position)?.let { applyRange(itemIds, onChange, anchor, it, base) }
            // Consuming each move keeps the lazy container from also scrolling with the finger.
            change.consume()
        }
        // Consume the lift so it isn't also handled as a click.
        currentEvent.changes.forEach { if (it.changedToUp()) it.consume() }
    }
}

/** Commits `base ∪ items[min(a,b)..max(a,b)]` (no-op while the list is empty). */
private fun applyRange(
    itemIds: () -> List<Long>,
    onChange: (Set<Long>) -> Unit,
    a: Int,
    b: Int,
    base: Set<Long>,
) {
    val ids = itemIds()
    if (ids.isEmpty()) return
    // Clamping keeps stale or out-of-range indices usable: with 5 ids, a=7 and b=2 give lo=2,
    // hi=4.
    val lo = minOf(a, b).coerceIn(0, ids.lastIndex)
    val hi = maxOf(a, b).coerceIn(0, ids.lastIndex)
    // subList's end is exclusive, hence hi + 1.
    onChange(base + ids.subList(lo, hi + 1))
}

/** Trash-style fluid multi-select gestures for a [LazyListState]. See [trashGestures]. */
fun Modifier.listTrashGestures(
    state: LazyListState,
    itemIds: () -> List<Long>,
    current: () -> Set<Long>,
    onChange: (Set<Long>) -> Unit,
    onTapIndex: (Int) -> Unit,
    haptics: HapticFeedback,
    scope: CoroutineScope,
): Modifier = trashGestures(
    key = state,
    indexAt = { pos ->
        val items = state.layoutInfo.visibleItemsInfo
        if (items.isEmpty()) null
        else (items.firstOrNull { pos.y >= it.offset && pos.y < it.offset + it.size } ?: if (pos.y < items.first().offset) items.first() else items.last()).index
    },
    itemIds = itemIds,
    current = current,
    onChange = onChange,
    onTapIndex = onTapIndex,
    autoScroll = { dy -> scope.launch { state.scrollBy(dy) } },
    haptics = haptics,
)

/** Same, for a [LazyGridState] (hit-test first, then the item with the nearest centre). */
fun Modifier.gridTrashGestures(
    state: LazyGridState,
    itemIds: () -> List<Long>,
    current: () -> Set<Long>,
    onChange: (Set<Long>) -> Unit,
    onTapIndex: (Int) -> Unit,
    haptics: HapticFeedback,
    scope: CoroutineScope,
): Modifier = trashGestures(
    key = state,
    indexAt = { pos ->
        val items = state.layoutInfo.visibleItemsInfo
        if (items.isEmpty()) null
        else (
            items.firstOrNull {
                // Half-open bounds make a point on a shared edge hit exactly one cell.
                pos.x >= it.offset.x && pos.x < it.offset.x + it.size.width &&
                    pos.y >= it.offset.y && pos.y < it.offset.y + it.size.height
            } ?: items.minByOrNull { info ->
                val cx = info.offset.x + info.size.width / 2f
                val cy = info.offset.y + info.size.height / 2f
                val dx = cx - pos.x
                val dy = cy - pos.y
                // Squared distance keeps the same ordering as true distance without a square root.
                dx * dx + dy * dy
            }
            )?.index
    },
    itemIds = itemIds,
    current = current,
    onChange = onChange,
    onTapIndex = onTapIndex,
    autoScroll = { dy -> scope.launch { state.scrollBy(dy) } },
    haptics = haptics,
)
