package com.velrevik.core.accountpanel

import android.app.Activity
import android.content.Context
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.core.network.DriveApi
import com.velrevik.core.network.HttpClientFactory
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

private const val ACCOUNT_API = "https://drive.example/api"

/**
 * The language tag (e.g. "de") the account [email] chose on the account service; null when it
 * chose none. Fails when the account is unknown on the device, has no token, or the service
 * can't be reached.
 */
suspend fun fetchLanguage(context: Context, email: String): Result<String?> = runCatching {
    val accounts = VelrevikAccountManager(context)
    val account = requireNotNull(accounts.accountByEmail(email)) { "no account $email" }
    val token = requireNotNull(accounts.requestToken(context as? Activity, account)) { "no token for $email" }
    val client = HttpClientFactory.create(ACCOUNT_API) { token }
    try {
        val answer: JsonObject = DriveApi(client).send(HttpMethod.Get, "account").body()
        answer["language"]?.jsonPrimitive?.contentOrNull
    } finally {
        client.close()
    }
}
