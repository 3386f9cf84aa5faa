package com.velrevik.core.network

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod

/** The base URL of the Drive service's API. */
private const val API_BASE = "https://drive.example/api"

/** For the calls that need no account: public share pages. */
private val publicApi by lazy { DriveApi(HttpClientFactory.create(API_BASE) { null }) }

/**
 * What the signed-in user may do in [folderId]. A folder whose access can't be read counts as
 * the user's own, like the drive root.
 */
suspend fun access(api: DriveApi, folderId: Long): DriveAccess =
    runCatching { api.send(HttpMethod.Get, "items/$folderId/access").body<DriveAccess>() }
        .getOrDefault(DriveAccess.OWN)

/** The roots other people shared with the signed-in user that are still on their shelf. */
suspend fun sharedWithMe(api: DriveApi): List<DriveItemDto> =
    api.send(HttpMethod.Get, "shared").body()

/** Takes a shared root off the signed-in user's shelf; the share itself stays. */
suspend fun DriveApi.removeFromShelf(id: Long) {
    send(HttpMethod.Delete, "shared/$id")
}

/**
 * A public share, without any account: the shared root, or [itemId] inside it. Null when it can't
 * be loaded (unknown share, item outside it, no connection).
 */
suspend fun fetchShare(shareId: String, itemId: Long? = null): ShareInfo? = runCatching {
    publicApi.send(HttpMethod.Get, "public/shares/$shareId") {
        if (itemId != null) parameter("item", itemId)
    }.body<ShareInfo>()
}.getOrNull()

/** What [shareId] points at for the account of [token]; null when it can't be resolved. */
suspend fun resolveShare(shareId: String, token: String): ShareResolution? = runCatching {
    val client = HttpClientFactory.create(API_BASE) { token }
    try {
        DriveApi(client).send(HttpMethod.Get, "shares/$shareId/resolve").body<ShareResolution>()
    } finally {
        client.close()
    }
}.getOrNull()
