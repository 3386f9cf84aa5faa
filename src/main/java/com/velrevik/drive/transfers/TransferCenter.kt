package com.velrevik.drive.transfers

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory state of running and recent transfers: target size, progress,
 * speed and ETA per entry, published through [items].
 *
 * Speed is the average over a sliding window of progress samples; it stays
 * unknown during a warmup after [start] or resume, and while the samples
 * span less than [Meter.MIN_SPAN_MS].
 */
object TransferCenter {

    /** Transfer direction. */
    enum class Direction { Up, Down }

    enum class Stage { Active, Paused, Done, Failed }

    data class Item(
        val id: String,
        val name: String,
        /** total bytes, 0 or less = unknown */
        val total: Long,
        val sent: Long = 0,
        val bytesPerSec: Long = 0,
        val direction: Direction = Direction.Up,
        val stage: Stage = Stage.Active,
        /** parent folder id, if any */
        val parentId: Long? = null,
        /** false = no rate measured yet (warmup or gap) — show no rate */
        val rateKnown: Boolean = false,
        /** failure text, if any */
        val error: String? = null,
        /** whether a retry is offered after a failure */
        val canRetry: Boolean = false,
        /** created by [restore] */
        val restored: Boolean = false,
    ) {
        /**
         * fraction is 0 when the total is unknown. ETA truncates: 1_000_000 total, 400_000 sent at
         * 100_000 B/s gives 6 s.
         */
        val fraction: Float
            get() = if (total > 0) (sent.toDouble() / total).toFloat().coerceIn(0f, 1f) else 0f
        /** -1 = unknown (unknown total or unknown speed) */
        val etaSeconds: Long
            get() = if (bytesPerSec > 0 && total > sent) (total - sent) / bytesPerSec else -1
        /** The measurement is warm but the transfer moves nothing anymore. */
        val stalled: Boolean
            get() = stage == Stage.Active && rateKnown && bytesPerSec <= 0
    }

    /**
     * Every update assigns a new list, so collectors see each change as a separate value.
     */
    private val _items = MutableStateFlow<List<Item>>(emptyList())
    val items: StateFlow<List<Item>> = _items.asStateFlow()

    /** Timestamped progress samples per transfer for the sliding-window rate. */
    private class Meter {
        val times = ArrayDeque<Long>()
        val marks = ArrayDeque<Long>()
        var startedAt = 0L

        fun add(now: Long, bytes: Long) {
            times.addLast(now); marks.addLast(bytes)
            // At least two samples always stay, so a long gap between reports still leaves a span
            // to measure over.
            while (times.size > 2 && now - times.first() > WINDOW_MS) {
                times.removeFirst(); marks.removeFirst()
            }
        }

        /**
         * The average over the whole window. -1 = unknown: warmup since
         * [startedAt] still running, samples spanning less than
         * [MIN_SPAN_MS], or fewer than two samples.
         */
        fun rate(now: Long): Long {
            // 2_000_000 bytes over 4_000 ms gives 2_000_000 * 1000 / 4000 = 500_000 B/s.
            if (now - startedAt < WARMUP_MS || times.size < 2) return -1
            val span = times.last() - times.first()
            if (span < MIN_SPAN_MS) return -1
            return (marks.last() - marks.first()) * 1000 / span
        }

        companion object {
            /** sliding window for the shown average */
            const val WINDOW_MS = 15_000L
            /** no rate reading before this much time */
            const val WARMUP_MS = 5_000L
            /** minimum span of the samples for a rate reading */
            const val MIN_SPAN_MS = 2_000L
        }
    }
    /**
     * A meter exists only from start until finish or remove.
     */
    private val meters = HashMap<String, Meter>()
    /** ids the user cancelled while running */
    private val cancelled = HashSet<String>()

    fun start(id: String, name: String, total: Long, direction: Direction, parentId: Long? = null) =
        synchronized(this) {
            meters[id] = Meter().apply { startedAt = System.currentTimeMillis() }
            cancelled.remove(id)
            // A repeated id replaces the old entry and moves it to the end of the list. Its cancel
            // mark is cleared first.
            _items.value = _items.value.filterNot { it.id == id } +
                Item(id, name, total, direction = direction, parentId = parentId)
        }

    /** Monotonic: the shown byte count never goes backwards. */
    @Synchronized
    fun progress(id: String, sent: Long, total: Long = -1) {
        // Without a meter the report is dropped, so progress before start, after finish or for
        // restored entries changes nothing.
        val meter = meters[id] ?: return
        val current = _items.value.find { it.id == id } ?: return
        // A lower count keeps the previous value, so a restarted stream can't move the bar
        // backwards.
        val monotonic = sent.coerceAtLeast(current.sent)
        val now = System.currentTimeMillis()
        meter.add(now, monotonic)
        // rate() < 0 stays "starting" (warmup/gap), >= 0 is the shown average
        val rate = meter.rate(now)
        _items.value = _items.value.map {
            if (it.id != id) it else it.copy(
                total = if (total > 0) total else it.total,
                sent = monotonic,
                bytesPerSec = if (rate >= 0) rate else 0,
                rateKnown = rate >= 0,
            )
        }
    }

    /**
     * Re-reports the current byte count of an active transfer, so the rate
     * is refreshed even without new progress. No-op for other stages.
     */
    @Synchronized
    fun tick(id: String) {
        val current = _items.value.find { it.id == id } ?: return
        if (current.stage != Stage.Active) return
        // progress takes the same lock again, and the JVM monitor allows this.
        progress(id, current.sent)
    }

    /**
     * Active ⇄ Paused. Becoming Active starts a fresh measurement (warmup);
     * entering Paused throws away the samples, otherwise the first reading
     * after the resume would still include the pause.
     */
    @Synchronized
    fun setStage(id: String, stage: Stage) {
        // The meter itself stays, so progress after resuming is still recorded.
        if (stage == Stage.Paused) meters[id]?.let { it.times.clear(); it.marks.clear() }
        if (stage == Stage.Active) meters[id]?.startedAt = System.currentTimeMillis()
        _items.value = _items.value.map {
            if (it.id == id) it.copy(stage = stage, bytesPerSec = 0, rateKnown = false) else it
        }
    }

    /** Marks the entry Failed without removing it. */
    @Synchronized
    fun fail(id: String, error: String?, canRetry: Boolean) {
        // The meter is kept, so later progress calls for this id still update the entry.
        _items.value = _items.value.map {
            if (it.id == id) it.copy(stage = Stage.Failed, error = error, canRetry = canRetry) else it
        }
    }

    /** Adds a restored entry unless one with the same id exists already. */
    @Synchronized
    fun restore(
        id: String,
        name: String,
        total: Long,
        sent: Long,
        direction: Direction,
        error: String?,
        canRetry: Boolean,
        stage: Stage = Stage.Failed,
    ) {
        // An existing entry with the same id wins, so a repeated restore is ignored.
        if (_items.value.any { it.id == id }) return
        _items.value = _items.value + Item(
            id, name, total, sent, direction = direction, stage = stage,
            error = error, canRetry = canRetry, restored = true,
        )
    }

    /** On failure the last byte measurement stays visible (partial transfer); on success the total count shows. */
    @Synchronized
    fun finish(id: String, ok: Boolean) {
        // Dropping the meter makes any late progress call a no-op. With an unknown total, success
        // keeps the last sent count.
        meters.remove(id)
        _items.value = _items.value.map {
            if (it.id != id) it else it.copy(
                sent = if (ok && it.total > 0) it.total else it.sent,
                bytesPerSec = 0,
                stage = if (ok) Stage.Done else Stage.Failed,
            )
        }
    }

    /** Marks a running transfer as cancelled. */
    @Synchronized
    fun cancel(id: String) { cancelled.add(id) }

    @Synchronized
    fun isCancelled(id: String): Boolean = id in cancelled

    @Synchronized
    fun remove(id: String) {
        meters.remove(id)
        // Clearing the cancel mark keeps a later start with the same id from being seen as
        // cancelled.
        cancelled.remove(id)
        _items.value = _items.value.filterNot { it.id == id }
    }

    /** Drops the finished/failed entries, leaves running and paused ones untouched. */
    @Synchronized
    fun clearFinished() {
        // Restored entries default to Failed, so they are dropped here too.
        _items.value = _items.value.filter { it.stage == Stage.Active || it.stage == Stage.Paused }
    }

    fun active(): List<Item> = _items.value.filter { it.stage == Stage.Active }
}
