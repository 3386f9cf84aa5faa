package com.velrevik.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The Drive service's REST calls, relative to the client's base URL. Every call throws
 * [ApiException] on a non-2xx answer.
 */
class DriveApi(internal val client: HttpClient) {

    /** The children of [folderId], or of the drive root when null. */
    suspend fun list(folderId: Long?): List<DriveItemDto> =
        send(HttpMethod.Get, "items") { if (folderId != null) parameter("parent", folderId) }.body()

    /** Own and shared items whose name contains [query], ignoring case. */
    suspend fun search(query: String): List<DriveItemDto> =
        send(HttpMethod.Get, "items/search") { parameter("q", query) }.body()

    suspend fun starred(): List<DriveItemDto> = send(HttpMethod.Get, "items/starred").body()

    suspend fun recents(): List<DriveItemDto> = send(HttpMethod.Get, "items/recents").body()

    suspend fun trash(): List<DriveItemDto> = send(HttpMethod.Get, "items/trash").body()

    suspend fun pins(): List<DriveItemDto> = send(HttpMethod.Get, "items/pins").body()

    suspend fun storage(): DriveStorage = send(HttpMethod.Get, "storage").body()

    suspend fun setStar(id: Long, starred: Boolean) {
        update(id, buildJsonObject { put("is_starred", starred) })
    }

    suspend fun rename(id: Long, name: String) {
        update(id, buildJsonObject { put("name", name) })
    }

    /** Null clears the notes. */
    suspend fun setNotes(id: Long, notes: String?) {
        update(id, buildJsonObject { put("notes", notes) })
    }

    /** Moves [id] to the trash. */
    suspend fun delete(id: Long) {
        send(HttpMethod.Post, "items/$id/trash")
    }

    suspend fun restore(ids: List<Long>) {
        send(HttpMethod.Post, "items/restore", idsBody(ids))
    }

    suspend fun deleteForever(ids: List<Long>) {
        send(HttpMethod.Post, "items/delete", idsBody(ids))
    }

    /** Moves [ids] into [parentId], or to the drive root when null. */
    suspend fun move(ids: List<Long>, parentId: Long?) {
        send(HttpMethod.Post, "items/move", JsonObject(idsBody(ids) + ("parent_id" to JsonPrimitive(parentId))))
    }

    suspend fun setPin(id: Long, pinned: Boolean) {
        update(id, buildJsonObject { put("is_pinned", pinned) })
    }

    /** Null icon or colour restores the default. */
    suspend fun setFolderStyle(id: Long, icon: String?, color: String?) {
        update(id, buildJsonObject { put("icon", icon); put("color", color) })
    }

    /** Turns the public link on or off; the answer carries the item's `is_public` and `share_id`. */
    suspend fun setPublic(id: Long, isPublic: Boolean): DriveItemDto =
        update(id, buildJsonObject { put("is_public", isPublic) })

    /** A URL that downloads [ids]: a file's own bytes, or a zip for folders and several items. */
    suspend fun prepareDownload(ids: List<Long>): String {
        val answer: JsonObject = send(HttpMethod.Post, "download/prepare", idsBody(ids)).body()
        return HttpClientFactory.serverUrl(answer.getValue("url").jsonPrimitive.content)
    }

    suspend fun createFolder(name: String, parentId: Long?): DriveItemDto =
        send(HttpMethod.Post, "items/folder", buildJsonObject {
            put("name", name)
            put("parent_id", parentId)
        }).body()

    /** The people [itemId] is shared with. */
    suspend fun permissions(itemId: Long): List<SharePermissionDto> =
        send(HttpMethod.Get, "items/$itemId/permissions").body()

    suspend fun shareAdd(itemId: Long, email: String, role: String): SharePermissionDto =
        send(HttpMethod.Post, "items/$itemId/permissions", buildJsonObject {
            put("email", email)
            put("role", role)
        }).body()

    /** [change] holds `permissionId` and the new `role`. */
    suspend fun shareUpdate(itemId: Long, change: JsonObject) {
        send(HttpMethod.Patch, "items/$itemId/permissions", change)
    }

    suspend fun shareRemove(itemId: Long, permissionId: Long) {
        send(HttpMethod.Delete, "items/$itemId/permissions/$permissionId")
    }

    private suspend fun update(id: Long, fields: JsonObject): DriveItemDto =
        send(HttpMethod.Patch, "items/$id", fields).body()

    private fun idsBody(ids: List<Long>) =
        buildJsonObject { put("ids", buildJsonArray { ids.forEach { add(JsonPrimitive(it)) } }) }

    internal suspend fun send(
        method: HttpMethod,
        path: String,
        body: JsonElement? = null,
        block: HttpRequestBuilder.() -> Unit = {},
    ): HttpResponse {
        val response = client.request(path) {
            this.method = method
            if (body != null && body !is JsonNull) {
                setBody(TextContent(HttpClientFactory.json.encodeToString(JsonElement.serializer(), body), ContentType.Application.Json))
            }
            block()
        }
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, runCatching { response.bodyAsText() }.getOrDefault("").take(200))
        }
        return response
    }
}
