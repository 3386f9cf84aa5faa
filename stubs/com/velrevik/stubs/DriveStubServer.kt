package com.velrevik.stubs

/*
 * STAND-IN for the Drive server, which can't be had here. A small HTTP server on the JDK's
 * com.sun.net.httpserver that tests and the start run in-process on 127.0.0.1 (point the app at it
 * with the JVM system property `velrevik.server` = baseUrl), or alone: `main(port)`.
 * It does the real work in memory (DriveStore), with file bytes in a temporary folder; every
 * instance starts from the seed (DriveSeed, users from seed/users.json).
 *
 * Routes. /api/... needs `Authorization: Bearer <token>` of a seed user, else 401.
 *   GET    /api/account                      {email, name, avatar_url, language}   (token check)
 *   GET    /api/account/language             {language}
 *   GET    /api/items?parent=ID              children of a folder (own root without parent)
 *   GET    /api/items/search?q=              own and shared items, name contains q (any case)
 *   GET    /api/items/starred | recents | trash | pins
 *   GET    /api/items/ID/access              {is_shared, can_edit, shared_by}
 *   PATCH  /api/items/ID                     any of name, notes, icon, color, is_starred,
 *                                            is_pinned, is_public -> item
 *   POST   /api/items/ID/trash ; POST /api/items/restore {ids} ; POST /api/items/delete {ids}
 *   POST   /api/items/move {ids, parent_id} ; POST /api/items/folder {name, parent_id} -> item
 *   GET    /api/storage                      {used, quota, unlimited}
 *   POST   /api/download/prepare {ids}       {url}: a file's bytes, or a zip of the rest
 *   GET|POST|PATCH /api/items/ID/permissions ; DELETE /api/items/ID/permissions/PID
 *   GET    /api/shared ; DELETE /api/shared/ID   the shelf of shared roots
 *   GET    /api/shares/SHARE/resolve         {is_folder, item_id, name}
 *   GET    /api/public/shares/SHARE?item=ID  {item, root, children}  (no token)
 *   POST   /api/upload/init | resume | complete ; PUT /parts/UPLOAD/N (no token, answers ETag)
 *   GET|HEAD /files/KEY                      bytes, Content-Length, Accept-Ranges, Range -> 206
 *   GET    /avatars/NAME.png ; GET /updates/latest.json {version_code, version_name, url}
 *   GET    /updates/FILE.apk                 the package bytes of [updateFeed]
 */

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class DriveStubServer(private val port: Int = 0) {

    /** A build the update feed offers; [bytes] is the package served at its URL. */
    class UpdateFeed(val versionCode: Int, val versionName: String, val bytes: ByteArray)

    /** The feed behind /updates/latest.json; null answers 404. */
    @Volatile var updateFeed: UpdateFeed? = null

    private val dir: File = Files.createTempDirectory("drive-stub").toFile()
    private val store = DriveStore(dir)
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private val uploads = mutableMapOf<String, Upload>()
    private val failures = mutableListOf<Triple<String, Int, IntArray>>()

    lateinit var baseUrl: String
        private set

    /** The seed users: the first has the seed drive, the second shares folders with the first. */
    val users: List<SeedUser> get() = store.users

    fun start(): DriveStubServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        baseUrl = "http://127.0.0.1:${server.address.port}"
        DriveSeed.load(store, baseUrl)
        pool = Executors.newCachedThreadPool { r -> Thread(r, "drive-stub").apply { isDaemon = true } }
        server.executor = pool
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        http = server
        return this
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
        dir.deleteRecursively()
    }

    // ---- test hooks ----

    fun user(email: String): SeedUser? = synchronized(store) { store.user(email) }

    /** Gives [email] a new token; the old one is refused from now on. */
    fun rotateToken(email: String): String = synchronized(store) {
        val user = store.user(email) ?: error("no user $email")
        user.token = "tok-" + store.randomId(12)
        user.token
    }

    fun setLanguage(email: String, tag: String) = synchronized(store) { store.user(email)?.language = tag }

    /** The next [times] requests whose path starts with [pathPrefix] answer [status]. */
    fun failNext(pathPrefix: String, status: Int, times: Int = 1) =
        synchronized(failures) { failures += Triple(pathPrefix, status, intArrayOf(times)) }

    /** The first item named [name] (trashed ones too), or null. */
    fun findItem(name: String): StubItem? = synchronized(store) { store.items.values.firstOrNull { it.name == name } }

    fun item(id: Long): StubItem? = synchronized(store) { store.items[id] }

    /** The stored bytes of a file, or null. */
    fun bytes(item: StubItem): ByteArray? = synchronized(store) { item.storageKey?.let { store.blobs[it] } }?.readBytes()

    /** Stores [bytes] under a new key served at /files/KEY (for an item's storage or preview keys). */
    fun putBlob(bytes: ByteArray): String = synchronized(store) { store.putBlob(bytes) }

    fun permissionsOf(item: StubItem): List<Permission> = synchronized(store) { store.permissions.filter { it.itemId == item.id } }

    fun isStarred(email: String, item: StubItem) = synchronized(store) { (email to item.id) in store.stars }

    fun isPinned(email: String, item: StubItem) = synchronized(store) { (email to item.id) in store.pins }

    /** Part numbers stored by PUT /parts, in order of arrival. */
    val partsStored: MutableList<Int> = java.util.Collections.synchronizedList(mutableListOf())

    /** The Range headers GET /files was asked with. */
    val rangesAsked: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** A slow link: while set, each GET /files answer stops after the first bytes until the latch opens. */
    @Volatile var holdFiles: Pair<Long, CountDownLatch>? = null

    /** While set, each ranged GET /files answer holds at most this many bytes (Content-Range says so). */
    @Volatile var rangeCap: Long? = null

    // ---- HTTP ----

    private class Upload(
        val id: String, val key: String, val owner: String, val user: String, val size: Long,
        val count: Int, val parts: MutableMap<Int, Pair<String, File>> = sortedMapOf(),
    )

    private class Call(val ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.rawPath
        val segs: List<String> = path.trim('/').split('/').filter { it.isNotEmpty() }.map { decode(it) }
        val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
            .associate { p -> p.substringBefore('=').let(::decode) to decode(p.substringAfter('=', "")) }
        val bodyBytes: ByteArray by lazy { ex.requestBody.readBytes() }
        val body: JsonObject by lazy {
            if (bodyBytes.isEmpty()) JsonObject(emptyMap())
            else runCatching { Json.parseToJsonElement(String(bodyBytes)).jsonObject }
                .getOrElse { throw StubError(400, "bad json") }
        }
        private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
    }

    private fun handle(ex: HttpExchange) {
        try {
            val call = Call(ex)
            val failure = synchronized(failures) {
                failures.firstOrNull { call.path.startsWith(it.first) && it.third[0] > 0 }
                    ?.also { if (--it.third[0] == 0) failures.remove(it) }
            }
            if (failure != null) return json(ex, failure.second, buildJsonObject { put("error", "injected") })
            when {
                call.segs.firstOrNull() == "files" && call.segs.size == 2 -> serveFile(ex, call.segs[1])
                call.segs.firstOrNull() == "parts" && call.method == "PUT" -> putPart(ex, call)
                call.segs.firstOrNull() == "avatars" ->
                    bytes(ex, 200, DriveSeed.png(8, 8, if (call.path.contains("ada")) 0x7C3AED else 0x059669), "image/png")
                call.segs.firstOrNull() == "updates" -> updates(ex, call)
                call.segs.take(3) == listOf("api", "public", "shares") && call.segs.size == 4 ->
                    json(ex, 200, synchronized(store) { publicShare(call.segs[3], call.query["item"]?.toLongOrNull()) })
                call.segs.firstOrNull() == "api" -> {
                    val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                    val answer = synchronized(store) {
                        val user = store.userByToken(bearer) ?: throw StubError(401, "unknown token")
                        api(call, user, call.segs.drop(1))
                    }
                    json(ex, 200, answer)
                }
                else -> throw StubError(404, "no route ${call.path}")
            }
        } catch (e: StubError) {
            json(ex, e.status, buildJsonObject { put("error", e.message) })
        } catch (e: Exception) {
            runCatching { json(ex, 500, buildJsonObject { put("error", e.toString()) }) }
        } finally {
            ex.close()
        }
    }

    private fun api(call: Call, user: SeedUser, s: List<String>): JsonElement {
        val me = user.email
        val m = call.method
        fun id(i: Int) = s.getOrNull(i)?.toLongOrNull() ?: throw StubError(404, "bad id")
        fun ids() = call.body["ids"]?.jsonArray?.map { it.jsonPrimitive.content.toLong() } ?: throw StubError(400, "no ids")
        fun list(items: List<StubItem>) = JsonArray(items.map { dto(it, me) })
        val r = s.joinToString("/")
        return when {
            m == "GET" && r == "account" -> buildJsonObject {
                put("email", me); put("name", user.displayName); put("avatar_url", user.avatarUrl); put("language", user.language)
            }
            m == "GET" && r == "account/language" -> buildJsonObject { put("language", user.language) }
            m == "GET" && r == "items" -> {
                val parent = call.query["parent"]?.toLongOrNull()
                if (parent == null) list(store.children(null).filter { it.owner == me && !it.trashed })
                else list(store.children(store.visible(me, parent).id).filter { !it.trashed })
            }
            m == "GET" && r == "items/search" -> {
                val q = call.query["q"].orEmpty()
                list(store.items.values.filter { !store.isGone(it) && it.name.contains(q, ignoreCase = true) && isMine(me, it) })
            }
            m == "GET" && r == "items/starred" -> list(liveOf(store.stars, me))
            m == "GET" && r == "items/pins" -> list(liveOf(store.pins, me))
            m == "GET" && r == "items/recents" ->
                list(store.items.values.filter { it.owner == me && !it.isFolder && !store.isGone(it) }
                    .sortedByDescending { it.updatedAt }.take(50))
            m == "GET" && r == "items/trash" ->
                list(store.items.values.filter { it.owner == me && it.trashed && store.parentOf(it)?.let(store::isGone) != true })
            m == "GET" && r == "storage" -> buildJsonObject {
                put("used", store.used(me)); put("quota", user.quota); put("unlimited", user.quota == 0L)
            }
            m == "GET" && s.size == 3 && s[0] == "items" && s[2] == "access" -> {
                val item = store.visible(me, id(1))
                val role = store.role(me, item)
                buildJsonObject {
                    put("is_shared", role != "owner")
                    put("can_edit", role == "owner" || role == "edit")
                    put("shared_by", if (role == "owner") null else store.user(item.owner)?.displayName)
                }
            }
            m == "PATCH" && s.size == 2 && s[0] == "items" -> dto(patch(me, store.visible(me, id(1)), call.body), me)
            m == "POST" && s.size == 3 && s[0] == "items" && s[2] == "trash" -> {
                val item = store.editable(me, id(1))
                if (item.owner != me && store.permissions.any { it.itemId == item.id && it.email == me }) {
                    throw StubError(403, "a shared root is removed from the shelf, not trashed")
                }
                item.trashed = true; item.updatedAt = Instant.now()
                dto(item, me)
            }
            m == "POST" && r == "items/restore" -> {
                // Whoever may move an item to the trash (owner or editor) may restore it.
                ids().forEach { id -> (store.items[id]?.takeIf { store.canEdit(me, it) } ?: store.owned(me, id)).trashed = false }
                JsonObject(emptyMap())
            }
            m == "POST" && r == "items/delete" -> {
                ids().map { store.owned(me, it) }.forEach { store.delete(it) }
                JsonObject(emptyMap())
            }
            m == "POST" && r == "items/move" -> {
                val parent = call.body["parent_id"]?.jsonPrimitive?.longOrNull
                ids().forEach { store.move(me, store.editable(me, it), parent) }
                JsonObject(emptyMap())
            }
            m == "POST" && r == "items/folder" -> {
                val name = call.body["name"]?.jsonPrimitive?.contentOrNull?.trim()
                if (name.isNullOrEmpty()) throw StubError(400, "no name")
                val parent = call.body["parent_id"]?.jsonPrimitive?.longOrNull
                dto(store.addFolder(store.targetOwner(me, parent), name, parent), me)
            }
            m == "POST" && r == "download/prepare" -> buildJsonObject { put("url", prepareDownload(me, ids())) }
            s.size >= 3 && s[0] == "items" && s[2] == "permissions" -> permissions(call, me, store.owned(me, id(1)), s)
            m == "GET" && r == "shared" -> list(store.sharedRoots(me))
            m == "DELETE" && s.size == 2 && s[0] == "shared" -> {
                val item = store.items[id(1)]
                if (item == null || store.permissions.none { it.itemId == item.id && it.email == me }) {
                    throw StubError(404, "not on the shelf")
                }
                store.offShelf += me to item.id
                JsonObject(emptyMap())
            }
            m == "GET" && s.size == 3 && s[0] == "shares" && s[2] == "resolve" -> {
                val root = publicRoot(s[1])
                buildJsonObject { put("is_folder", root.isFolder); put("item_id", root.id); put("name", root.name) }
            }
            m == "POST" && r == "upload/init" -> uploadInit(me, call.body)
            m == "POST" && r == "upload/resume" -> uploadResume(me, call.body)
            m == "POST" && r == "upload/complete" -> uploadComplete(me, call.body)
            else -> throw StubError(404, "no route $m /api/$r")
        }
    }

    /** Owned by [me], or inside something shared with [me] by a person (not a public link). */
    private fun isMine(me: String, item: StubItem) =
        item.owner == me || store.lineage(item).any { i -> store.permissions.any { it.itemId == i.id && it.email == me } }

    private fun liveOf(set: Set<Pair<String, Long>>, me: String) =
        set.filter { it.first == me }.mapNotNull { store.items[it.second] }
            .filter { !store.isGone(it) && store.role(me, it) != null }

    private fun patch(me: String, item: StubItem, body: JsonObject): StubItem {
        fun text(k: String) = (body[k] as? JsonPrimitive)?.contentOrNull
        fun flag(k: String) = body[k]?.jsonPrimitive?.booleanOrNull ?: throw StubError(400, "bad $k")
        for (k in body.keys) {
            when (k) {
                "is_starred" -> if (flag(k)) store.stars += me to item.id else store.stars -= me to item.id
                "is_pinned" -> if (flag(k)) store.pins += me to item.id else store.pins -= me to item.id
                "name", "notes", "icon", "color" -> {
                    if (!store.canEdit(me, item)) throw StubError(403, "read-only")
                    when (k) {
                        "name" -> item.name = text(k)?.trim()?.takeIf { it.isNotEmpty() } ?: throw StubError(400, "no name")
                        "notes" -> item.notes = text(k)
                        "icon" -> item.icon = text(k)
                        else -> item.color = text(k)
                    }
                    item.updatedAt = Instant.now()
                }
                "is_public" -> {
                    if (item.owner != me) throw StubError(403, "only the owner shares a link")
                    item.isPublic = flag(k)
                    if (item.isPublic && item.shareId == null) item.shareId = store.randomId(10)
                }
                else -> throw StubError(400, "unknown field $k")
            }
        }
        return item
    }

    private fun permissions(call: Call, me: String, item: StubItem, s: List<String>): JsonElement {
        fun perm(p: Permission) = buildJsonObject { put("id", p.id); put("email", p.email); put("role", p.role) }
        fun role(v: JsonElement?) = v?.jsonPrimitive?.contentOrNull?.takeIf { it == "view" || it == "edit" }
            ?: throw StubError(400, "role is view or edit")
        val mine = store.permissions.filter { it.itemId == item.id }
        return when {
            call.method == "GET" && s.size == 3 -> JsonArray(mine.map(::perm))
            call.method == "POST" && s.size == 3 -> {
                val email = call.body["email"]?.jsonPrimitive?.contentOrNull.orEmpty()
                val user = store.user(email) ?: throw StubError(404, "no account $email")
                if (user.email == me) throw StubError(400, "already the owner")
                val role = role(call.body["role"])
                store.offShelf -= user.email to item.id
                val p = mine.firstOrNull { it.email == user.email }?.also { it.role = role }
                    ?: Permission(store.nextId(), item.id, user.email, role).also { store.permissions += it }
                perm(p)
            }
            call.method == "PATCH" && s.size == 3 -> {
                val pid = call.body["permissionId"]?.jsonPrimitive?.longOrNull
                val p = mine.firstOrNull { it.id == pid } ?: throw StubError(404, "no permission $pid")
                p.role = role(call.body["role"])
                perm(p)
            }
            call.method == "DELETE" && s.size == 4 -> {
                val p = mine.firstOrNull { it.id == s[3].toLongOrNull() } ?: throw StubError(404, "no permission")
                store.permissions -= p
                JsonObject(emptyMap())
            }
            else -> throw StubError(404, "no route")
        }
    }

    private fun publicRoot(shareId: String): StubItem =
        store.items.values.firstOrNull { it.shareId == shareId && it.isPublic && !store.isGone(it) }
            ?: throw StubError(404, "no share $shareId")

    private fun publicShare(shareId: String, itemId: Long?): JsonElement {
        val root = publicRoot(shareId)
        val item = if (itemId == null) root else store.items[itemId]
            ?.takeIf { !store.isGone(it) && store.isInside(it, root) } ?: throw StubError(404, "not in share")
        return buildJsonObject {
            put("item", dto(item, null))
            put("root", dto(root, null))
            put("children", JsonArray(if (item.isFolder) store.children(item.id).filter { !it.trashed }.map { dto(it, null) } else emptyList()))
        }
    }

    private fun dto(item: StubItem, viewer: String?): JsonObject = buildJsonObject {
        put("id", item.id)
        put("name", item.name)
        put("is_folder", item.isFolder)
        put("parent_id", item.parentId)
        put("size", if (item.isFolder) 0 else item.size)
        if (item.isFolder) put("total_size", store.totalSize(item))
        put("created_at", item.createdAt.toString())
        put("updated_at", item.updatedAt.toString())
        put("mime_type", item.mime)
        put("is_starred", viewer != null && (viewer to item.id) in store.stars)
        put("is_pinned", viewer != null && (viewer to item.id) in store.pins)
        put("is_public", item.isPublic)
        put("share_id", item.shareId)
        put("notes", item.notes)
        put("icon", item.icon)
        put("color", item.color)
        put("icon_key", item.iconKey)
        put("storage_key", item.storageKey)
        put("thumbnail_key", item.thumbnailKey)
        put("preview_status", item.previewStatus)
        put("preview_key", item.previewKey)
        if (item.previewVariants.isNotEmpty()) putJsonArray("preview_variants") {
            item.previewVariants.forEach { (key, height, codec) ->
                add(buildJsonObject { put("key", key); put("height", height); put("codec", codec) })
            }
        }
    }

    // ---- downloads ----

    private fun prepareDownload(me: String, ids: List<Long>): String {
        val items = ids.map { store.visible(me, it) }
        val single = items.singleOrNull()
        if (single != null && !single.isFolder) return "$baseUrl/files/${single.storageKey}"
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            fun add(item: StubItem, prefix: String) {
                val path = prefix + item.name
                if (item.isFolder) {
                    out.putNextEntry(ZipEntry("$path/")); out.closeEntry()
                    store.children(item.id).filter { !it.trashed }.forEach { add(it, "$path/") }
                } else {
                    out.putNextEntry(ZipEntry(path))
                    item.storageKey?.let { store.blobs[it] }?.inputStream()?.use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
            items.forEach { add(it, "") }
        }
        return "$baseUrl/files/${store.putBlob(zip.toByteArray(), "zip-" + store.randomId())}"
    }

    private fun serveFile(ex: HttpExchange, key: String) {
        val (file, mime) = synchronized(store) {
            val file = store.blobs[key] ?: throw StubError(404, "no file $key")
            file to (store.items.values.firstOrNull { it.storageKey == key }?.mime
                ?: if (key.startsWith("zip-")) "application/zip" else "application/octet-stream")
        }
        val length = file.length()
        var start = 0L
        var end = length - 1
        var status = 200
        val range = ex.requestHeaders.getFirst("Range")
        if (range != null && ex.requestMethod == "GET") rangesAsked += range
        if (range != null) {
            val m = Regex("""bytes=(\d*)-(\d*)""").matchEntire(range.trim())
            val a = m?.groupValues?.get(1)?.toLongOrNull()
            val b = m?.groupValues?.get(2)?.toLongOrNull()
            when {
                m == null -> {}
                a == null && b != null -> start = maxOf(0, length - b)
                a != null -> { start = a; if (b != null) end = minOf(b, length - 1) }
            }
            if (m != null && (a != null || b != null)) {
                if (start >= length || start > end) {
                    ex.responseHeaders.set("Content-Range", "bytes */$length")
                    ex.sendResponseHeaders(416, -1)
                    return
                }
                status = 206
                rangeCap?.let { if (ex.requestMethod == "GET") end = minOf(end, start + it - 1) }
                ex.responseHeaders.set("Content-Range", "bytes $start-$end/$length")
            }
        }
        val count = end - start + 1
        ex.responseHeaders.set("Content-Type", mime)
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", count.toString())
            ex.sendResponseHeaders(status, -1)
            return
        }
        ex.sendResponseHeaders(status, if (count == 0L) -1 else count)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            val buf = ByteArray(64 * 1024)
            var left = count
            while (left > 0) {
                holdFiles?.let { (after, latch) -> if (count - left >= after) latch.await() }
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) break
                ex.responseBody.write(buf, 0, n)
                left -= n
            }
        }
    }

    private fun updates(ex: HttpExchange, call: Call) {
        val feed = updateFeed ?: throw StubError(404, "no update feed")
        val file = "velrevik-drive-${feed.versionCode}.apk"
        when (call.segs.getOrNull(1)) {
            "latest.json" -> json(ex, 200, buildJsonObject {
                put("version_code", feed.versionCode)
                put("version_name", feed.versionName)
                put("url", "$baseUrl/updates/$file")
            })
            file -> bytes(ex, 200, feed.bytes, "application/vnd.android.package-archive")
            else -> throw StubError(404, "no such build")
        }
    }

    // ---- uploads ----

    private fun uploadInit(me: String, body: JsonObject): JsonElement {
        val size = body["size"]?.jsonPrimitive?.longOrNull ?: throw StubError(400, "no size")
        val parent = body["parentId"]?.jsonPrimitive?.longOrNull
        val owner = store.targetOwner(me, parent)
        store.checkQuota(owner, size)
        val count = maxOf(1, ((size + PART - 1) / PART).toInt())
        val upload = Upload("up-" + store.randomId(), "uploads/" + store.randomId(), owner, me, size, count)
        uploads[upload.id] = upload
        return buildJsonObject {
            put("uploadId", upload.id)
            put("key", upload.key)
            putJsonArray("presignedUrls") { (1..count).forEach { add(JsonPrimitive(partUrl(upload, it))) } }
        }
    }

    private fun uploadResume(me: String, body: JsonObject): JsonElement {
        val upload = session(me, body)
        if (body["size"]?.jsonPrimitive?.longOrNull != upload.size) throw StubError(409, "size changed")
        return buildJsonObject {
            putJsonArray("parts") {
                upload.parts.forEach { (n, part) -> add(buildJsonObject { put("partNumber", n); put("eTag", part.first) }) }
            }
            put("presignedUrls", buildJsonObject { (1..upload.count).forEach { put(it.toString(), partUrl(upload, it)) } })
        }
    }

    private fun uploadComplete(me: String, body: JsonObject): JsonElement {
        val upload = session(me, body)
        val listed = body["parts"]?.jsonArray?.map {
            it.jsonObject["partNumber"]!!.jsonPrimitive.content.toInt() to it.jsonObject["eTag"]!!.jsonPrimitive.content
        } ?: throw StubError(400, "no parts")
        if (listed.map { it.first } != (1..upload.count).toList()) throw StubError(400, "parts missing or out of order")
        val bytes = ByteArrayOutputStream()
        for ((n, tag) in listed) {
            val part = upload.parts[n] ?: throw StubError(400, "part $n never stored")
            if (part.first != tag.trim('"')) throw StubError(400, "part $n ETag differs")
            bytes.write(part.second.readBytes())
        }
        if (bytes.size().toLong() != upload.size) throw StubError(400, "size differs: ${bytes.size()} != ${upload.size}")
        val parent = body["parentId"]?.jsonPrimitive?.longOrNull
        val owner = store.targetOwner(me, parent)
        val name = body["filename"]?.jsonPrimitive?.contentOrNull ?: throw StubError(400, "no filename")
        val mime = body["mimeType"]?.jsonPrimitive?.contentOrNull ?: "application/octet-stream"
        val item = store.addFile(owner, name, parent, mime, bytes.toByteArray())
        uploads.remove(upload.id)
        upload.parts.values.forEach { it.second.delete() }
        return buildJsonObject { put("item", dto(item, me)) }
    }

    private fun session(me: String, body: JsonObject): Upload {
        val id = body["uploadId"]?.jsonPrimitive?.contentOrNull
        val upload = uploads[id]
        if (upload == null || upload.user != me || upload.key != body["key"]?.jsonPrimitive?.contentOrNull) {
            throw StubError(404, "no upload $id")
        }
        return upload
    }

    private fun partUrl(upload: Upload, n: Int) = "$baseUrl/parts/${upload.id}/$n"

    private fun putPart(ex: HttpExchange, call: Call) {
        val bytes = call.bodyBytes
        val tag = synchronized(store) {
            val upload = uploads[call.segs.getOrNull(1)] ?: throw StubError(404, "no upload")
            val n = call.segs.getOrNull(2)?.toIntOrNull()?.takeIf { it in 1..upload.count } ?: throw StubError(404, "no part")
            val tag = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
            val file = File(dir, "${upload.id}-$n").apply { writeBytes(bytes) }
            upload.parts[n] = tag to file
            partsStored += n
            tag
        }
        ex.responseHeaders.set("ETag", "\"$tag\"")
        ex.sendResponseHeaders(200, -1)
    }

    // ---- answers ----

    private fun json(ex: HttpExchange, status: Int, body: JsonElement) =
        bytes(ex, status, Json.encodeToString(JsonElement.serializer(), body).toByteArray(), "application/json")

    private fun bytes(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    companion object {
        const val PART = 15L * 1024 * 1024
        const val PUBLIC_FOLDER_SHARE = DriveSeed.PUBLIC_FOLDER_SHARE
        const val PUBLIC_TEXT_SHARE = DriveSeed.PUBLIC_TEXT_SHARE

        /** Runs the stand-in alone: `main(port)`, 8790 by default. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = DriveStubServer(args.firstOrNull()?.toIntOrNull() ?: 8790).start()
            println("Drive stand-in on ${server.baseUrl}; users: " + server.users.joinToString { "${it.email} (${it.token})" })
            Thread.currentThread().join()
        }
    }
}

/** Top-level entry for running the stand-in alone. */
fun main(args: Array<String>) = DriveStubServer.main(args)
