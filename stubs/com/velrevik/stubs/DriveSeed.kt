/*
 * Fills a DriveStore for the given base URL: each object in the users JSON array becomes a
 * SeedUser whose avatar path is prefixed with baseUrl. The first two users then get folders and
 * files, each created and updated a day after the item made before it, along with permissions on
 * each other's folders, a pin, a star, two public share ids and a trashed file. The JSON must hold
 * at least two users, since users[0] and users[1] are read.
 */
package com.velrevik.stubs

// Stand-in for the Drive server (part of DriveStubServer): the seed every server instance starts
// from. Users come from seed/users.json; the files are made here, a few bytes each.

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.time.Instant
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

internal object DriveSeed {

    fun usersJson(): String =
        DriveSeed::class.java.getResource("/seed/users.json")?.readText()
            ?: File("stubs/seed/users.json").readText()

    fun load(store: DriveStore, baseUrl: String) {
        for (u in Json.parseToJsonElement(usersJson()).jsonArray.map { it.jsonObject }) {
            fun s(k: String) = u.getValue(k).jsonPrimitive.content
            store.users += SeedUser(
                email = s("email"), token = s("token"), displayName = s("name"),
                avatarUrl = baseUrl + s("avatar"), quota = u.getValue("quota").jsonPrimitive.long,
                language = s("language"), signedInAt = u.getValue("signed_in_at").jsonPrimitive.long,
            )
        }
        val ada = store.users[0].email
        val bo = store.users[1].email
        val day = 86_400L
        var stamp = Instant.parse("2026-11-01T09:00:00Z")
        fun <T : StubItem> T.aged(): T = apply {
            // One day apart in the order made, so newest / oldest sorts have a clear order.
            stamp = stamp.plusSeconds(day)
            createdAt = stamp
            updatedAt = stamp
        }

        // The first user's drive.
        val documents = store.addFolder(ada, "Documents", null).aged()
        documents.notes = "Contracts and reports"
        val reports = store.addFolder(ada, "Reports", documents.id).aged()
        store.addFile(ada, "Quarterly report.pdf", reports.id, "application/pdf", pdf()).aged()
        store.addFile(ada, "notes.txt", documents.id, "text/plain", NOTES_TEXT.toByteArray()).aged()
        val photos = store.addFolder(ada, "Photos", null).aged()
        photos.icon = "star"; photos.color = "teal"
        store.addFile(ada, "sunset.png", photos.id, "image/png", png(16, 12, 0xF59E0B)).aged()
        val music = store.addFolder(ada, "Music", null).aged()
        store.addFile(ada, "Tone A.wav", music.id, "audio/wav", wav(440.0)).aged()
        store.addFile(ada, "Tone E.wav", music.id, "audio/wav", wav(660.0)).aged()
        val videos = store.addFolder(ada, "Videos", null).aged()
        store.addFile(ada, "Holiday clip.mp4", videos.id, "video/mp4", ByteArray(4096) { (it * 31).toByte() })
            .aged().apply {
                previewStatus = "ready"
                previewKey = store.putBlob(ByteArray(2048) { (it * 7).toByte() })
                previewVariants = listOf(
                    Triple(store.putBlob(ByteArray(2048) { (it * 3).toByte() }), 720, "h264"),
                    Triple(store.putBlob(ByteArray(1024) { (it * 5).toByte() }), 360, "h264"),
                )
                thumbnailKey = store.putBlob(png(16, 9, 0x2563EB))
            }
        val team = store.addFolder(ada, "Team", null).aged()
        store.addFile(ada, "plan.txt", team.id, "text/plain", "1. Ship\n2. Rest\n".toByteArray()).aged()
        store.permissions += Permission(store.nextId(), team.id, bo, "edit")
        store.addFile(ada, "readme.txt", null, "text/plain", README_TEXT.toByteArray()).aged().apply {
            isPublic = true; shareId = PUBLIC_TEXT_SHARE
        }
        photos.isPublic = true; photos.shareId = PUBLIC_FOLDER_SHARE
        store.addFile(ada, "old draft.txt", null, "text/plain", "draft\n".toByteArray()).aged().trashed = true
        store.pins += ada to documents.id
        store.stars += ada to store.items.values.first { it.name == "notes.txt" }.id

        // The second user's drive, partly shared with the first.
        val projects = store.addFolder(bo, "Bo's Projects", null).aged()
        store.addFolder(bo, "Drafts", projects.id).aged()
        store.addFile(bo, "ideas.txt", projects.id, "text/plain", "Idea: a drive\n".toByteArray()).aged()
        store.permissions += Permission(store.nextId(), projects.id, ada, "view")
        val inbox = store.addFolder(bo, "Bo's Inbox", null).aged()
        store.permissions += Permission(store.nextId(), inbox.id, ada, "edit")
        store.addFile(bo, "todo.txt", null, "text/plain", "nothing\n".toByteArray()).aged()
    }

    const val PUBLIC_FOLDER_SHARE = "pubPhotos01"
    const val PUBLIC_TEXT_SHARE = "pubReadme01"
    const val NOTES_TEXT = "Meeting notes\nBring the quarterly report.\n"
    const val README_TEXT = "Read me: this file is shared by a public link.\n"

    /** 8 kHz mono 16-bit PCM, half a second of a sine tone. */
    fun wav(hz: Double, rate: Int = 8000, seconds: Double = 0.5): ByteArray {
        val samples = (rate * seconds).toInt()
        val out = ByteArrayOutputStream()
        fun le32(v: Int) = repeat(4) { out.write((v shr (8 * it)) and 0xFF) }
        fun le16(v: Int) = repeat(2) { out.write((v shr (8 * it)) and 0xFF) }
        out.write("RIFF".toByteArray()); le32(36 + samples * 2); out.write("WAVEfmt ".toByteArray())
        le32(16); le16(1); le16(1); le32(rate); le32(rate * 2); le16(2); le16(16)
        out.write("data".toByteArray()); le32(samples * 2)
        for (i in 0 until samples) le16((sin(2 * PI * hz * i / rate) * 8000).toInt())
        return out.toByteArray()
    }

    /** A plain RGB PNG of one colour. */
    fun png(width: Int, height: Int, rgb: Int): ByteArray {
        val raw = ByteArrayOutputStream()
        repeat(height) {
            raw.write(0)
            repeat(width) { raw.write(rgb shr 16 and 0xFF); raw.write(rgb shr 8 and 0xFF); raw.write(rgb and 0xFF) }
        }
        val idat = ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { it.write(raw.toByteArray()) } }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size); data.write(type.toByteArray()); data.write(body)
            data.writeInt(CRC32().apply { update(type.toByteArray()); update(body) }.value.toInt())
        }
        data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val header = ByteArrayOutputStream().also { b ->
            DataOutputStream(b).apply { writeInt(width); writeInt(height); write(byteArrayOf(8, 2, 0, 0, 0)) }
        }
        chunk("IHDR", header.toByteArray())
        chunk("IDAT", idat.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    fun pdf(): ByteArray =
        ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
            "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").toByteArray()
}
