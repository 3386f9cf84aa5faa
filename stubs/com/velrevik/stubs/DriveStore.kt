package com.velrevik.stubs

// Stand-in for the Drive server (part of DriveStubServer): the in-memory drive it serves, with
// the file bytes in a temporary folder.

import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong

/** An account of the stand-in; [avatarUrl] points at the server that serves it. */
class SeedUser(
    val email: String,
    @Volatile var token: String,
    val displayName: String,
    val avatarUrl: String,
    /** Bytes; 0 means unlimited. */
    val quota: Long,
    @Volatile var language: String,
    /** When the account last signed in, epoch milliseconds. */
    val signedInAt: Long,
)

class StubItem(
    val id: Long,
    var name: String,
    val isFolder: Boolean,
    var parentId: Long?,
    val owner: String,
    var size: Long = 0,
    var mime: String? = null,
    var storageKey: String? = null,
    var createdAt: Instant = Instant.now(),
) {
    var updatedAt: Instant = createdAt
    var notes: String? = null
    var icon: String? = null
    var color: String? = null
    var iconKey: String? = null
    var thumbnailKey: String? = null
    var previewStatus: String? = null
    var previewKey: String? = null
    /** key, height, codec */
    var previewVariants: List<Triple<String, Int, String?>> = emptyList()
    var trashed = false
    var isPublic = false
    var shareId: String? = null
}

class Permission(val id: Long, val itemId: Long, val email: String, var role: String)

/** Thrown by the store's rules; the server answers with [status]. */
class StubError(val status: Int, message: String) : Exception(message)

class DriveStore(val dir: File) {
    val users = mutableListOf<SeedUser>()
    val items = linkedMapOf<Long, StubItem>()
    val permissions = mutableListOf<Permission>()
    val stars = mutableSetOf<Pair<String, Long>>()
    val pins = mutableSetOf<Pair<String, Long>>()
    /** Shared roots a recipient took off their shelf. */
    val offShelf = mutableSetOf<Pair<String, Long>>()
    /** Stored bytes by key. */
    val blobs = mutableMapOf<String, File>()
    private val ids = AtomicLong(100)
    private val random = SecureRandom()

    fun nextId() = ids.incrementAndGet()

    fun randomId(length: Int = 16): String {
        val abc = "abcdefghijkmnopqrstuvwxyz23456789"
        return (1..length).map { abc[random.nextInt(abc.length)] }.joinToString("")
    }

    fun userByToken(token: String?): SeedUser? = token?.let { t -> users.firstOrNull { it.token == t } }

    fun user(email: String): SeedUser? = users.firstOrNull { it.email.equals(email, ignoreCase = true) }

    fun putBlob(bytes: ByteArray, key: String = "blob-" + randomId()): String {
        val file = File(dir, key.replace('/', '_'))
        file.writeBytes(bytes)
        blobs[key] = file
        return key
    }

    fun addFolder(owner: String, name: String, parentId: Long?): StubItem =
        StubItem(nextId(), name, true, parentId, owner).also { items[it.id] = it }

    fun addFile(owner: String, name: String, parentId: Long?, mime: String, bytes: ByteArray): StubItem =
        StubItem(nextId(), name, false, parentId, owner, bytes.size.toLong(), mime, putBlob(bytes))
            .also {
                if (mime.startsWith("image/")) it.thumbnailKey = it.storageKey
                items[it.id] = it
            }

    // ---- tree ----

    fun parentOf(item: StubItem): StubItem? = item.parentId?.let { items[it] }

    /** [item] and its ancestors, nearest first. */
    fun lineage(item: StubItem): Sequence<StubItem> = generateSequence(item) { parentOf(it) }

    fun children(id: Long?): List<StubItem> = items.values.filter { it.parentId == id }

    fun subtree(item: StubItem): List<StubItem> =
        listOf(item) + children(item.id).flatMap { subtree(it) }

    fun isGone(item: StubItem) = lineage(item).any { it.trashed }

    fun isInside(item: StubItem, ancestor: StubItem) = lineage(item).any { it.id == ancestor.id }

    fun totalSize(item: StubItem): Long = subtree(item).filter { !it.isFolder }.sumOf { it.size }

    // ---- access ----

    /** "owner", "edit", "view" or null; the nearest grant wins, a public link gives "view". */
    fun role(email: String, item: StubItem): String? {
        if (item.owner == email) return "owner"
        for (i in lineage(item)) {
            permissions.firstOrNull { it.itemId == i.id && it.email == email }?.let { return it.role }
        }
        return if (lineage(item).any { it.isPublic }) "view" else null
    }

    fun canEdit(email: String, item: StubItem) = role(email, item).let { it == "owner" || it == "edit" }

    /** A live item [email] may see; 404 otherwise. */
    fun visible(email: String, id: Long): StubItem {
        val item = items[id]
        if (item == null || isGone(item) || role(email, item) == null) throw StubError(404, "no item $id")
        return item
    }

    fun editable(email: String, id: Long): StubItem =
        visible(email, id).also { if (!canEdit(email, it)) throw StubError(403, "read-only") }

    fun owned(email: String, id: Long): StubItem {
        val item = items[id] ?: throw StubError(404, "no item $id")
        if (item.owner != email) throw StubError(if (role(email, item) == null) 404 else 403, "not the owner")
        return item
    }

    /** The folder new items go to: [parentId], or the user's root; returns the new items' owner. */
    fun targetOwner(email: String, parentId: Long?): String {
        if (parentId == null) return email
        val parent = editable(email, parentId)
        if (!parent.isFolder) throw StubError(400, "not a folder")
        return parent.owner
    }

    fun used(email: String) = items.values.filter { it.owner == email && !it.isFolder }.sumOf { it.size }

    fun checkQuota(owner: String, extra: Long) {
        val quota = user(owner)?.quota ?: 0
        if (quota > 0 && used(owner) + extra > quota) throw StubError(413, "quota exceeded")
    }

    /** Roots shared with [email]: granted items with no granted ancestor, still on the shelf. */
    fun sharedRoots(email: String): List<StubItem> =
        permissions.filter { it.email == email }
            .mapNotNull { items[it.itemId] }
            .filter { item ->
                !isGone(item) && (email to item.id) !in offShelf &&
                    lineage(item).drop(1).none { a -> permissions.any { it.itemId == a.id && it.email == email } }
            }
            .distinctBy { it.id }

    // ---- changes ----

    fun delete(item: StubItem) {
        for (i in subtree(item)) {
            items.remove(i.id)
            listOfNotNull(i.storageKey, i.previewKey, i.iconKey).plus(i.previewVariants.map { it.first })
                .forEach { key -> blobs.remove(key)?.delete() }
            permissions.removeAll { it.itemId == i.id }
            stars.removeAll { it.second == i.id }
            pins.removeAll { it.second == i.id }
            offShelf.removeAll { it.second == i.id }
        }
    }

    fun move(email: String, item: StubItem, parentId: Long?) {
        if (parentId != null) {
            val target = editable(email, parentId)
            if (!target.isFolder) throw StubError(400, "not a folder")
            if (isInside(target, item)) throw StubError(409, "cannot move a folder into itself")
        } else if (item.owner != email) {
            throw StubError(403, "only the owner moves an item to their root")
        }
        item.parentId = parentId
        item.updatedAt = Instant.now()
    }
}
