package com.velrevik.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where stored bytes are served, by key. */
private const val FILES_BASE = "https://drive.files.example/files/"

/** A file or folder as the Drive service lists it; field names follow the service's JSON. */
@Serializable
data class DriveItemDto(
    val id: Long,
    val name: String,
    val is_folder: Boolean = false,
    val parent_id: Long? = null,
    val size: Long = 0,
    /** A folder's size including everything below it. */
    val total_size: Long? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
    val mime_type: String? = null,
    val is_starred: Boolean = false,
    val is_pinned: Boolean = false,
    val is_public: Boolean = false,
    val share_id: String? = null,
    val notes: String? = null,
    val icon: String? = null,
    val color: String? = null,
    val icon_key: String? = null,
    val storage_key: String? = null,
    val thumbnail_key: String? = null,
    val preview_status: String? = null,
    val preview_key: String? = null,
    val preview_variants: List<PreviewVariant>? = null,
) {
    val isFolder: Boolean get() = is_folder

    val hasNotes: Boolean get() = !notes.isNullOrBlank()

    val thumbnailUrl: String? get() = fileUrl(thumbnail_key)

    fun isPinned(): Boolean = is_pinned

    fun isVideo(): Boolean = mime_type?.startsWith("video/") == true

    fun isAudio(): Boolean = mime_type?.startsWith("audio/") == true

    fun isImage(): Boolean = mime_type?.startsWith("image/") == true

    /** The URL that serves the stored bytes of [key]; null without a key. */
    fun fileUrl(key: String? = storage_key): String? =
        key?.let { HttpClientFactory.serverUrl("$FILES_BASE$it") }
}

/** One transcoded rendition of a video. */
@Serializable
data class PreviewVariant(
    val key: String,
    val height: Int,
    val codec: String? = null,
)

/** Bytes used against the account's quota. */
@Serializable
data class DriveStorage(
    val used: Long = 0,
    val quota: Long = 0,
    val unlimited: Boolean = false,
)

/** What the signed-in user may do in a folder. */
@Serializable
data class DriveAccess(
    @SerialName("is_shared") val isShared: Boolean = false,
    @SerialName("can_edit") val canEdit: Boolean = true,
    /** The display name of whoever shared the folder; null for own folders. */
    @SerialName("shared_by") val sharedBy: String? = null,
) {
    companion object {
        val OWN = DriveAccess(isShared = false, canEdit = true, sharedBy = null)
    }
}

/** One person a share is granted to; role is "view" or "edit". */
@Serializable
data class SharePermissionDto(
    val id: Long,
    val email: String,
    val role: String,
)

/**
 * A public share as the share page shows it: [item] is the selected entry (the shared root unless
 * an item inside it was asked for), [children] its contents when it is a folder.
 */
@Serializable
data class ShareInfo(
    val item: DriveItemDto,
    val root: DriveItemDto? = null,
    val children: List<DriveItemDto> = emptyList(),
)

/** What a signed-in user's share link points at. */
@Serializable
data class ShareResolution(
    @SerialName("is_folder") val isFolder: Boolean,
    @SerialName("item_id") val itemId: Long,
    val name: String,
)
