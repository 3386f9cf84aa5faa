package com.velrevik.drive.transfers

import android.content.Context
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Durable metadata about transfers, kept as a single JSON list in
 * `files/transfers.json` and written through a temporary file that is then
 * renamed over the original. Ended (Done/Failed) records are pruned oldest
 * first once the store holds more than 60 records.
 */
object TransferStore {
    const val MEDIASTORE_REJECTED = "MediaStoreRejected"
    const val INTERRUPTED = "Interrupted"

    private const val FILE = "transfers.json"

    /** Record count cap; only Done/Failed records are pruned to stay under it. */
    private const val LOG_CAP = 60

    @Serializable
    enum class State { Queued, Active, Failed, Done }

    @Serializable
    data class Record(
        val id: String,
        val direction: String,
        val name: String,
        val size: Long,
        val mime: String,
        val source: String,
        val parentId: Long? = null,
        val uploadId: String? = null,
        val key: String? = null,
        val state: State = State.Queued,
        val error: String? = null,
        val createdAt: Long,
    )

    /**
     * Unknown keys are skipped when reading, and default values are still written.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val lock = Any()
    private var cache: MutableMap<String, Record>? = null

    private fun file(context: Context): File = File(context.filesDir, FILE)

    /** Reads the store once and caches it; an unreadable file yields an empty map. */
    private fun load(context: Context): MutableMap<String, Record> = synchronized(lock) {
        // A failed read or parse caches an empty map, so the next save overwrites the unreadable
        // file instead of retrying it.
        cache ?: runCatching {
            val f = file(context)
            if (!f.exists()) mutableMapOf<String, Record>()
            else json.decodeFromString(ListSerializer(Record.serializer()), f.readText())
                .associateBy { it.id }
                .toMutableMap()
        }.getOrDefault(mutableMapOf()).also { cache = it }
    }

    private fun save(context: Context, map: MutableMap<String, Record>) {
        runCatching {
            val tmp = File(context.filesDir, "$FILE.tmp")
            // Records are written in createdAt order, which is the order pruning uses.
            tmp.writeText(json.encodeToString(ListSerializer(Record.serializer()), map.values.sortedBy { it.createdAt }))
            // The original file is replaced only after the full list has been written to the
            // temporary file.
            tmp.renameTo(file(context))
        }
    }

    fun record(context: Context, r: Record) {
        synchronized(lock) {
            val map = load(context)
            map[r.id] = r
            // Only Done/Failed records are pruned, so with many Queued/Active records the store
            // can stay above the cap. With 62 records, the two oldest ended ones are dropped.
            if (map.size > LOG_CAP) {
                map.values
                    .filter { it.state == State.Done || it.state == State.Failed }
                    .sortedBy { it.createdAt }
                    .take(map.size - LOG_CAP)
                    .forEach { map.remove(it.id) }
            }
            save(context, map)
        }
    }

    fun get(context: Context, id: String): Record? = synchronized(lock) { load(context)[id] }

    fun update(context: Context, id: String, mutate: (Record) -> Record) {
        synchronized(lock) {
            val map = load(context)
            // An unknown id is a no-op, and mutate is never called.
            val current = map[id] ?: return
            val next = mutate(current)
            // The result is stored under the original id even if mutate changes its id.
            map[id] = next
            save(context, map)
        }
    }

    fun remove(context: Context, id: String) {
        synchronized(lock) {
            val map = load(context)
            if (map.remove(id) != null) save(context, map)
        }
    }

    /**
     * Marks every Queued/Active record as Failed with [INTERRUPTED] and
     * returns all records as of the sweep, terminal ones included.
     */
    fun sweepInterrupted(context: Context): List<Record> = synchronized(lock) {
        val map = load(context)
        val settled = map.values
            .filter { it.state == State.Queued || it.state == State.Active }
            .map { it.copy(state = State.Failed, error = INTERRUPTED) }
        settled.forEach { map[it.id] = it }
        // Nothing is written when no record was settled.
        if (settled.isNotEmpty()) save(context, map)
        // This returns a snapshot that later changes to the map do not affect.
        map.values.toList()
    }

    /** Removes all Done/Failed records. */
    fun clearEnded(context: Context) {
        synchronized(lock) {
            val map = load(context)
            val ended = map.values.filter { it.state == State.Done || it.state == State.Failed }
            if (ended.isNotEmpty()) {
                ended.forEach { map.remove(it.id) }
                save(context, map)
            }
        }
    }

}
