/*
 * Plans a multipart upload against the server API. When a prior session is given, it posts that
 * session's uploadId and key to upload/resume, and on a 2xx reply it rebuilds the plan from the
 * parts and presigned URLs the server returns. Otherwise, or when resume is refused, it posts the
 * file details to upload/init and builds a plan with no completed parts. The resulting Plan's
 * uploadId and key identify the session for later calls.
 */
package com.velrevik.drive.transfers

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Resumes a prior multipart session if the server accepts it, otherwise starts a fresh one.
internal suspend fun UploadEngine.plan(
    name: String,
    size: Long,
    mime: String,
    parentId: Long?,
    prior: UploadEngine.PriorSession?,
): Plan {
    if (prior != null) {
        val resumeResponse = api.post("upload/resume") {
            contentType(ContentType.Application.Json)
            setBody(
                JsonObject(
                    mapOf(
                        "uploadId" to JsonPrimitive(prior.uploadId),
                        "key" to JsonPrimitive(prior.key),
                        "size" to JsonPrimitive(size),
                    ),
                ),
            )
        }
        // Any status outside 200..299 discards the prior session and falls through to upload/init
        // below.
        if (resumeResponse.status.value in 200..299) {
            val body = resumeResponse.body<JsonObject>()
            // Keeps the prior uploadId and key. A missing parts or presignedUrls field becomes an
            // empty collection, and presignedUrls keys that do not parse as Int are skipped.
            return Plan(
                uploadId = prior.uploadId,
                key = prior.key,
                completedParts = (body["parts"] as? JsonArray)?.mapNotNull { el ->
                    val partJson = el.jsonObject
                    // A part without partNumber or eTag, or with a non-integer partNumber, is
                    // dropped rather than failing the list; "3" gives 3, "x" is skipped.
                    val partNumber = partJson["partNumber"]?.jsonPrimitive?.content?.toIntOrNull() ?: return@mapNotNull null
                    val eTag = partJson["eTag"]?.jsonPrimitive?.content ?: return@mapNotNull null
                    UploadEngine.Part(partNumber, eTag)
                } ?: emptyList(),
                presigned = (body["presignedUrls"] as? JsonObject)
                    ?.mapNotNull { (k, v) -> k.toIntOrNull()?.let { it to v.jsonPrimitive.content } }
                    ?.toMap() ?: emptyMap(),
            )
        }
        // Resume rejected → fall through to a fresh start.
    }

    // A null parentId is sent as JSON null.
    val resp: UploadEngine.InitResponse = api.post("upload/init") {
        contentType(ContentType.Application.Json)
        setBody(
            JsonObject(
                mapOf(
                    "filename" to JsonPrimitive(name),
                    "contentType" to JsonPrimitive(mime),
                    "size" to JsonPrimitive(size),
                    "parentId" to JsonPrimitive(parentId),
                ),
            ),
        )
    }.body()
    // For three returned URLs, presigned becomes {1 to first, 2 to second, 3 to third}.
    return Plan(
        uploadId = resp.uploadId,
        key = resp.key,
        // Part numbers are 1-based.
        presigned = resp.presignedUrls.mapIndexed { i, u -> (i + 1) to u }.toMap(),
        completedParts = emptyList(),
    )
}

/** A multipart session: parts the server already holds and the URL to PUT each missing part to. */
internal data class Plan(
    val uploadId: String,
    val key: String,
    val completedParts: List<UploadEngine.Part>,
    val presigned: Map<Int, String>,
)
