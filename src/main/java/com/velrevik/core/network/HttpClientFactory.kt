package com.velrevik.core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.plugin
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Builds the ktor clients that talk to the Drive service.
 *
 * The JVM system property `velrevik.server` (e.g. `http://127.0.0.1:8790`), when set, replaces the
 * scheme, host and port of every request these clients send and of every file URL ([serverUrl]).
 * It is read at each request, so a client created before the property was set follows it too.
 */
object HttpClientFactory {

    /** Lenient JSON: fields the app does not know are skipped. */
    val json: Json = Json { ignoreUnknownKeys = true }

    /** The user agent sent with every request; null until the app sets one. */
    @Volatile
    var deviceUserAgent: String? = null
        private set

    fun setDeviceUserAgent(userAgent: String) {
        deviceUserAgent = userAgent
    }

    /**
     * A client whose relative requests go below [baseUrl]. [token] is read at each request; a null
     * token sends no Authorization header.
     */
    fun create(baseUrl: String, token: () -> String?): HttpClient {
        val client = HttpClient(OkHttp) {
            install(ContentNegotiation) { json(json) }
            defaultRequest {
                // The trailing slash keeps the base's last segment: "api" + "items" -> "api/items".
                url(baseUrl.trimEnd('/') + "/")
                // A body set without a content type (the upload calls) is sent as JSON.
                contentType(ContentType.Application.Json)
            }
        }
        client.plugin(HttpSend).intercept { request ->
            token()?.let { request.headers[HttpHeaders.Authorization] = "Bearer $it" }
            deviceUserAgent?.let { request.headers[HttpHeaders.UserAgent] = it }
            applyServer(request.url)
            execute(request)
        }
        return client
    }

    /** [url] with the `velrevik.server` scheme, host and port when that property is set. */
    fun serverUrl(url: String): String {
        if (server() == null) return url
        return URLBuilder(url).also { applyServer(it) }.buildString()
    }

    private fun server(): Url? =
        System.getProperty("velrevik.server")?.takeIf { it.isNotBlank() }?.let { Url(it) }

    private fun applyServer(url: URLBuilder) {
        val server = server() ?: return
        url.protocol = server.protocol
        url.host = server.host
        url.port = server.specifiedPort
    }
}
